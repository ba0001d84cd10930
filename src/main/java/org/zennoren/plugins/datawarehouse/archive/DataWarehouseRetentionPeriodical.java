/*
 * Runs the retention service as a periodical. Both the first run and the gap between runs equal
 * the retention interval, which is read from the system config each time the period is requested.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.primitives.Ints;

import jakarta.inject.Inject;

import org.graylog2.plugin.periodical.Periodical;
import org.zennoren.plugins.datawarehouse.DataWarehouseSystemConfig;

/**
 * Runs the Data Warehouse retention every retention interval.
 */
public class DataWarehouseRetentionPeriodical extends Periodical {
    private final DataWarehouseRetentionService retentionService;
    private final DataWarehouseSystemConfig systemConfig;

    @Inject
    public DataWarehouseRetentionPeriodical(DataWarehouseRetentionService retentionService, DataWarehouseSystemConfig systemConfig) {
        this.retentionService = retentionService;
        this.systemConfig = systemConfig;
    }

    @Override
    public int getInitialDelaySeconds() {
        return getPeriodSeconds();
    }

    @Override
    public int getPeriodSeconds() {
        // saturatedCast clamps an interval of more than Integer.MAX_VALUE seconds to that maximum
        // rather than letting it wrap to a negative period.
        return Ints.saturatedCast(systemConfig.getRetentionInterval().toSeconds());
    }

    @Override
    public void doRun() {
        retentionService.runRetention();
    }
}
