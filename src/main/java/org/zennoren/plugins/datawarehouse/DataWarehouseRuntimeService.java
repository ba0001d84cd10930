/*
 * Runs the data warehouse components on one loop thread and rebuilds them whenever the backend
 * changes. Each pass reads the backend config, lets the leader schedule automatic optimization
 * and, with an enabled backend, opens an Iceberg catalog, checks that every table loads, then
 * starts the journal reader writing through an IcebergWriter, the catalog refresh service and the
 * backend monitor. The thread then waits until interrupted by a DataWarehouseBackendUpdateEvent or
 * by shutdown, tears everything down and loops. AtomicReferences let other threads read the active
 * catalog and let the teardown find what was started.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.iceberg.exceptions.NotFoundException;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendMonitorService;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergSettingsProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalReader;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseRuntimeService extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRuntimeService.class);

    private final DataWarehouseBackendService backendService;
    private final DataWarehouseService dataWarehouseService;
    private final DataWarehouseJournalReader.Factory journalReaderFactory;
    private final DataWarehouseIcebergSettingsProvider icebergSettingsProvider;
    private final DataWarehouseNotificationService notificationService;
    private final IcebergCatalogFactory icebergCatalogFactory;
    private final IcebergTableProvider icebergTableProvider;
    private final EventBus eventBus;
    private final LeaderElectionService leaderElectionService;
    private final DataWarehouseCatalogRefreshService.Factory refreshServiceFactory;
    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;
    private final BackendMonitorService.Factory backendMonitorFactory;
    /**
     * Built from the shutdown_timeout setting read as milliseconds: 30000 gives a 30 second wait
     * for each stopped component.
     */
    private final Duration shutdownTimeout;
    private final ScheduledExecutorService executorService;
    private final ObjectMapper objectMapper;

    /**
     * Set in startUp, which runs on the same thread as run(), so triggerShutdown and the event
     * handler can interrupt the loop.
     */
    private Thread executionThread;
    /**
     * Atomic because activeCatalog reads from other threads; only the loop thread writes these
     * references.
     */
    private final AtomicReference<IcebergCatalog> icebergCatalogRef = new AtomicReference<>();
    private final AtomicReference<DataWarehouseJournalReader> journalReaderRef = new AtomicReference<>();
    private final AtomicReference<DataWarehouseCatalogRefreshService> refreshServiceRef = new AtomicReference<>();
    private final AtomicReference<BackendMonitorService> backendMonitorRef = new AtomicReference<>();

    @Inject
    public DataWarehouseRuntimeService(DataWarehouseBackendService backendService,
                                       DataWarehouseService dataWarehouseService,
                                       DataWarehouseJournalReader.Factory journalReaderFactory,
                                       DataWarehouseIcebergSettingsProvider icebergSettingsProvider,
                                       DataWarehouseNotificationService notificationService,
                                       IcebergCatalogFactory icebergCatalogFactory,
                                       IcebergTableProvider icebergTableProvider,
                                       EventBus eventBus,
                                       LeaderElectionService leaderElectionService,
                                       DataWarehouseCatalogRefreshService.Factory refreshServiceFactory,
                                       DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                       BackendMonitorService.Factory backendMonitorFactory,
                                       ObjectMapper objectMapper,
                                       @Named("shutdown_timeout") int shutdownTimeout,
                                       @Named("daemonScheduler") ScheduledExecutorService executorService) {
        this.backendService = backendService;
        this.dataWarehouseService = dataWarehouseService;
        this.journalReaderFactory = journalReaderFactory;
        this.icebergSettingsProvider = icebergSettingsProvider;
        this.notificationService = notificationService;
        this.icebergCatalogFactory = icebergCatalogFactory;
        this.icebergTableProvider = icebergTableProvider;
        this.eventBus = eventBus;
        this.leaderElectionService = leaderElectionService;
        this.refreshServiceFactory = refreshServiceFactory;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        this.backendMonitorFactory = backendMonitorFactory;
        this.objectMapper = objectMapper;
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
        this.executorService = executorService;

        // Lifecycle callbacks of this service are logged on the daemon scheduler, not on the
        // thread changing state.
        addListener(new ServiceLoggingListener(this), executorService);
    }

    @Override
    protected void startUp() throws Exception {
        LOG.info("Starting runtime service");
        executionThread = Thread.currentThread();
        // Subscribing here rather than in the constructor means backend events arrive only once
        // there is a loop thread to interrupt.
        eventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        LOG.info("Trigger shutdown for runtime service");
        // Ends the loop's wait; isRunning() is already false here, so the while loop exits after
        // the teardown and shutDown follows.
        executionThread.interrupt();
    }

    /**
     * Empty with no enabled backend, during a startup, after a failed startup and between teardown
     * and the next successful pass.
     */
    public Optional<IcebergCatalog> activeCatalog() {
        return Optional.ofNullable(icebergCatalogRef.get());
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            final DataWarehouseConfig dataWarehouseConfig = backendService.getConfig();
            // The catalog of this pass, also when its startup fails, so the teardown below closes it.
            IcebergCatalog startedCatalog = null;

            if (leaderElectionService.isLeader()) {
                // Runs on every pass on the leader, including passes where the backend is
                // disabled.
                dataWarehouseService.scheduleAutomaticOptimize(dataWarehouseConfig);
            }

            // Services are only started with an active backend
            if (backendService.isEnabled(dataWarehouseConfig)) {
                try {
                    LOG.info("Starting Iceberg catalog");
                    // Any exception from here up to resolving the notification lands in the
                    // catches below and skips the remaining startup steps.
                    final IcebergCatalog icebergCatalog = icebergCatalogFactory.create(icebergSettingsProvider.get());
                    startedCatalog = icebergCatalog;

                    LOG.debug("Loading all existing table to check access");
                    // Loading every listed table turns an unreadable table or storage problem into
                    // an exception now, before any writer starts; Iceberg's NotFoundException gets
                    // its own message.
                    icebergCatalog.listTables().forEach(name -> {
                        LOG.debug("Loading table: {}", name);
                        icebergCatalog.loadTable(name);
                    });

                    LOG.info("Starting journal reader");
                    // The writer takes the target file, row group and page sizes from this pass's
                    // config, so size changes apply only after a backend event triggers a rebuild.
                    final DataWarehouseJournalReader journalReader = journalReaderFactory.create(new IcebergWriter(icebergCatalog,
                            icebergTableProvider,
                            objectMapper,
                            dataWarehouseConfig.icebergTargetFileSize(),
                            dataWarehouseConfig.parquetRowGroupSize(),
                            dataWarehouseConfig.parquetPageSize()),
                                                                                                 dataWarehouseConfig);
                    journalReaderRef.set(journalReader);
                    // startService waits up to five seconds for RUNNING and throws on timeout or
                    // failure, which aborts the rest of the startup.
                    startService(journalReader);

                    LOG.info("Starting Iceberg catalog refresh service");
                    final var refreshService = refreshServiceFactory.create(icebergCatalog,
                            dataWarehouseReaderFactory.create(icebergCatalog));
                    refreshServiceRef.set(refreshService);
                    startService(refreshService);

                    final var backendMonitor = backendMonitorFactory.create(dataWarehouseConfig);
                    // Started directly rather than through startService, so it gets no logging
                    // listener and no five second wait.
                    backendMonitor.start();
                    backendMonitorRef.set(backendMonitor);

                    // The catalog's reference is set only after all components started, so
                    // activeCatalog() stays empty until the whole startup succeeded. The others are
                    // set as each starts, so the teardown below stops them after a failed startup too.
                    icebergCatalogRef.set(icebergCatalog);

                    // Clears this node's startup error only after a fully successful startup; a
                    // failed pass raises or keeps it.
                    notificationService.resolveRuntimeStartupError();
                } catch (NotFoundException e) {
                    LOG.error("Couldn't load Iceberg table from storage", e);
                    notificationService.runtimeStartupError(StringUtils.f("Couldn't load Iceberg table from storage: %s", e.getMessage()));
                } catch (Exception e) {
                    LOG.error("Couldn't start Data Warehouse services", e);
                    // Any other failure, such as a start timeout, raises the same node
                    // notification; the loop does not retry and waits for the next event.
                    notificationService.runtimeStartupError(StringUtils.f("An error occurred during startup: %s", e.getMessage()));
                }
            } else {
                LOG.info("No active Data Warehouse backend found");
            }

            // The latch is never counted down, so only an interrupt ends the wait; if the
            // interrupt flag is already set, for example by an event during startup, await throws
            // at once and the change is not missed.
            try {
                LOG.info("Waiting for configuration event");
                // Thread sync until configuration change
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // handled with the loop
            }

            // Components are stopped before the catalog they were built on is closed; a reader
            // that is not running is left alone and its reference is replaced on the next
            // successful start.
            if (journalReaderRef.get() != null && journalReaderRef.get().isRunning()) {
                LOG.info("Stopping journal reader");
                stopService(journalReaderRef.get());
                journalReaderRef.set(null);
            } else {
                LOG.info("Journal reader not running");
            }

            if (refreshServiceRef.get() != null) {
                LOG.info("Stopping refresh service");
                stopService(refreshServiceRef.get());
                refreshServiceRef.set(null);
            } else {
                LOG.info("Refresh service not running");
            }

            // Uses the pass-local catalog rather than icebergCatalogRef because that reference
            // stays null after a failed startup; the finally clears the reference even when close
            // throws.
            if (startedCatalog != null) {
                try {
                    LOG.info("Closing Iceberg catalog");
                    startedCatalog.close();
                } catch (Exception e) {
                    LOG.warn("Couldn't close Iceberg catalog", e);
                } finally {
                    icebergCatalogRef.set(null);
                }
            }

            // The backend monitor is stopped last, directly and without a timeout.
            if (backendMonitorRef.get() != null) {
                backendMonitorRef.get().stop();
                backendMonitorRef.set(null);
            }
        }
    }

    @Subscribe
    public void handleBackendChange(DataWarehouseBackendUpdateEvent event) {
        LOG.info("Handling backend change: {}", event);
        // Runs on the event bus's thread; the interrupt either ends the loop's current wait or, if
        // the loop is still starting, makes its next wait end at once.
        executionThread.interrupt();
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.info("Shutdown runtime service");
        eventBus.unregister(this);
    }

    private void startService(Service service) throws TimeoutException {
        service.addListener(new ServiceLoggingListener(service), executorService);
        // Blocks up to five seconds; awaitRunning throws TimeoutException on timeout and
        // IllegalStateException if the service fails instead.
        service.startAsync().awaitRunning(Duration.ofSeconds(5));
    }

    private void stopService(Service service) {
        try {
            // awaitTerminated throws IllegalStateException when the service ends in FAILED, so an
            // earlier failure counts the same as a clean stop.
            service.stopAsync().awaitTerminated(shutdownTimeout);
        } catch (IllegalStateException e) {
            // Already stopped
        } catch (TimeoutException e) {
            // The teardown goes on, so the other components are closed and the next pass rebuilds.
            LOG.warn("Service <{}> didn't stop within {}", service.getClass().getSimpleName(), shutdownTimeout);
        }
    }

    /**
     * Logs each lifecycle transition under the service's simple class name, taken once at
     * construction; failures are logged at error level with the cause, all other transitions at
     * debug.
     */
    private static class ServiceLoggingListener extends Service.Listener {

        private final String serviceName;

        public ServiceLoggingListener(Service service) {
            this.serviceName = Objects.requireNonNull(service).getClass().getSimpleName();
        }

        @Override
        public void starting() {
            LOG.debug("Service <{}> is starting", serviceName);
        }

        @Override
        public void running() {
            LOG.debug("Service <{}> is running", serviceName);
        }

        @Override
        public void stopping(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is stopping from state <{}>", serviceName, from);
        }

        @Override
        public void terminated(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is terminated from state <{}>", serviceName, from);
        }

        @Override
        public void failed(@Nonnull Service.State from, @Nonnull Throwable failure) {
            LOG.error("Service <{}> has failed from state <{}>", serviceName, from, failure);
        }
    }
}
