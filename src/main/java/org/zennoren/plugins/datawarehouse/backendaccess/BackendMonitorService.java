/*
 * Schedules periodic disk checks for the active Data Warehouse backend, but only when that backend
 * uses file-system settings. `start()` resolves the backend id from the config through
 * `DataWarehouseBackendService`. For a file-system backend it then runs
 * `FSBackendMonitor.checkBackendSystem` once a minute on the shared daemon scheduler. `stop()`
 * cancels the scheduled task if one exists, and the nested `Factory` creates instances bound to a
 * given config.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.FSBackendSettingsDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendMonitorService {
    private static final Logger LOG = LoggerFactory.getLogger(BackendMonitorService.class);

    private final DataWarehouseConfig dataWarehouseConfig;
    private final DataWarehouseBackendService backendService;
    private final FSBackendMonitor fsBackendMonitor;
    private final ScheduledExecutorService schedulerExecutorService;

    /**
     * Stays null unless `start()` found a file-system backend. That is why `stop()` checks for
     * null first.
     */
    private ScheduledFuture<?> runningTask = null;

    @Inject
    public BackendMonitorService(@Assisted DataWarehouseConfig dataWarehouseConfig,
                                 DataWarehouseBackendService backendService,
                                 FSBackendMonitor fsBackendMonitor,
                                 @Named("daemonScheduler") ScheduledExecutorService schedulerExecutorService) {

        this.dataWarehouseConfig = dataWarehouseConfig;
        this.backendService = backendService;
        this.fsBackendMonitor = fsBackendMonitor;
        this.schedulerExecutorService = schedulerExecutorService;
    }

    public void start() {
        // If no backend matches the active id, nothing is scheduled and `runningTask` stays null.
        final Optional<DataWarehouseBackendConfig> activeBackend = backendService.getBackend(dataWarehouseConfig.activeBackend());
        activeBackend.ifPresent(backend -> {
            final DataWarehouseBackendSettingsDTO settings = backend.settings();
            // Other settings types fall through silently, so only file-system backends are
            // monitored.
            if (settings instanceof FSBackendSettingsDTO fsBackendSettings) {
                LOG.debug("Detected file system backend, scheduling backend check");
                // The first check runs immediately, then every minute. Under the
                // `ScheduledExecutorService` contract, if one run throws (for example the
                // `UncheckedIOException` from `checkBackendSystem`), all later runs are
                // suppressed.
                runningTask = schedulerExecutorService.scheduleAtFixedRate(() -> fsBackendMonitor.checkBackendSystem(backend.title(), fsBackendSettings),
                        0L, 1L, TimeUnit.MINUTES);
            }
        });
    }

    public void stop() {
        if (runningTask != null) {
            // Passing `true` interrupts a check that is currently running. Cancelling a task that
            // is already cancelled has no effect.
            runningTask.cancel(true);
        }
    }

    /**
     * Assisted-inject factory: the caller supplies the config, and the remaining constructor
     * arguments come from injection.
     */
    public interface Factory {
        BackendMonitorService create(DataWarehouseConfig dataWarehouseConfig);
    }
}
