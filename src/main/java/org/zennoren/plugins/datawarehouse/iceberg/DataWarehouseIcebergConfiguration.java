/*
 * Holds two settings read from the plugin configuration by JadConfig: how many recent snapshots to
 * keep, and the age past which snapshots expire. When unset they default to 1 snapshot and one
 * day.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

/**
 * Snapshot expiry of the automatic optimize job.
 */
public class DataWarehouseIcebergConfiguration implements PluginConfigBean {
    @Parameter(value = "data_warehouse_iceberg_retain_last_num_snapshots")
    private int retainLastNumSnapshots = 1;

    /**
     * The converter parses the configured text as a java.time Duration.
     */
    @Parameter(value = "data_warehouse_iceberg_expire_snapshots_older_than", converter = JavaDurationConverter.class)
    private Duration expireSnapshotsOlderThan = Duration.ofDays(1);

    public int retainLastNumSnapshots() {
        return retainLastNumSnapshots;
    }

    public Duration expireSnapshotsOlderThan() {
        return expireSnapshotsOlderThan;
    }
}
