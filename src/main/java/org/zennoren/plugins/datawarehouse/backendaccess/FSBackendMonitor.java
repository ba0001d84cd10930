/*
 * Measures disk usage of a file-system backend's output path, caches the figures for metric gauges
 * and raises a warning notification once usage reaches the configured threshold. The constructor
 * registers four gauges, each of which reads only a cached atomic value. `checkBackendSystem`
 * queries the file store and refreshes all four caches, so gauges report 0 until the first check
 * and the last successful values afterwards.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AtomicDouble;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.datawarehouse.DataWarehouseNotificationService;
import org.zennoren.plugins.datawarehouse.FSBackendSettingsDTO;
import org.graylog2.shared.metrics.MetricUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kept as a single instance so that one set of gauges and caches serves every caller.
 */
@Singleton
public class FSBackendMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(FSBackendMonitor.class);
    private static final String METRIC_PREFIX = "org.zennoren.plugins.datawarehouse.backend.local";

    private final DataWarehouseNotificationService notificationService;
    /**
     * Atomics let the scheduler thread write these values while metric reporters read them,
     * without locking.
     */
    private final AtomicLong cachedTotalSpace = new AtomicLong();
    private final AtomicLong cachedUsableSpace = new AtomicLong();
    private final AtomicLong cachedUsedSpace = new AtomicLong();
    private final AtomicDouble cachedUsedPercentage = new AtomicDouble();

    @Inject
    public FSBackendMonitor(DataWarehouseNotificationService notificationService, MetricRegistry metricRegistry) {
        this.notificationService = notificationService;

        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "total-space-bytes"),
                (Gauge<Long>) this::getCachedTotalSpace);

        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "usable-space-bytes"),
                (Gauge<Long>) this::getCachedUsableSpace);

        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "used-space-bytes"),
                (Gauge<Long>) this::getCachedUsedSpace);

        MetricUtils.getOrRegister(metricRegistry,
                MetricRegistry.name(METRIC_PREFIX, "usage-percentage"),
                (Gauge<Double>) this::getUsedPercentage);
    }

    /**
     * Reads the current usage figures, overwrites the caches, logs the result and compares usage
     * against `usageThreshold()`, which is a percentage.
     */
    public void checkBackendSystem(String title, FSBackendSettingsDTO fsBackendSettings) {
        LOG.debug("Checking backend system: {}", title);
        final Path path = Path.of(fsBackendSettings.outputPath());

        try {
            // Throws `IOException` when the output path cannot be resolved to a file store, for
            // example when it does not exist.
            final FileStore fileStore = Files.getFileStore(path);
            final long totalSpace = fileStore.getTotalSpace();
            final long usableSpace = fileStore.getUsableSpace();
            // Usable space is what this JVM can still write, so "used" also counts space reserved
            // by the file system. Example: total 100 GB and usable 25 GB give used 75 GB and usage
            // 75.0.
            final long usedSpace = totalSpace - usableSpace;
            // If the total space is 0, this becomes 0.0/0 and yields NaN. Every `<=` comparison
            // against NaN is false, so no warning is raised.
            final double currentUsage = (double) usedSpace / totalSpace * 100.0;

            cachedTotalSpace.set(totalSpace);
            cachedUsableSpace.set(usableSpace);
            cachedUsedSpace.set(totalSpace - usableSpace);
            cachedUsedPercentage.set(currentUsage);

            // The same text is used for both the debug log and the notification.
            final String currentStateString = StringUtils.f("Backend: %s Disk Usage: %s/%s [%.2f%% utilized]", title, FileUtils.byteCountToDisplaySize(usedSpace), FileUtils.byteCountToDisplaySize(totalSpace), currentUsage);
            LOG.debug(currentStateString);
            // The comparison is inclusive: a threshold of 80 with usage of exactly 80.0 warns. The
            // warning is sent on every check that stays at or above the threshold.
            if (fsBackendSettings.usageThreshold() <= currentUsage) {
                notificationService.fsBackendUsageThresholdWarning(currentStateString);
            }
        } catch (IOException e) {
            // Wraps the checked exception so the method can run inside a `Runnable`. The caches
            // keep their previous values.
            throw new UncheckedIOException(e);
        }
    }

    private long getCachedTotalSpace() {
        return cachedTotalSpace.get();
    }

    private long getCachedUsableSpace() {
        return cachedUsableSpace.get();
    }

    private long getCachedUsedSpace() {
        return cachedUsedSpace.get();
    }

    private double getUsedPercentage() {
        return cachedUsedPercentage.get();
    }
}
