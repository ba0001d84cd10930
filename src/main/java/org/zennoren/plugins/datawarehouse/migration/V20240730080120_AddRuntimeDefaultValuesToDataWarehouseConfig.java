/*
 * Migration that seeds the cluster-wide DataWarehouseConfig from this node's system settings: the
 * commit interval and the retention. It reads the stored config through ClusterConfigService and
 * writes only when none exists, so a config that is already stored is left untouched.
 */
package org.zennoren.plugins.datawarehouse.migration;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseSystemConfig;

/**
 * Stores a config with the commit interval and retention of the settings when none is stored yet.
 */
public class V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig extends Migration {
    private final ClusterConfigService clusterConfigService;
    private final DataWarehouseSystemConfig systemConfig;

    @Inject
    public V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig(ClusterConfigService clusterConfigService,
                                                                        DataWarehouseSystemConfig systemConfig) {
        this.clusterConfigService = clusterConfigService;
        this.systemConfig = systemConfig;
    }

    @Override
    public ZonedDateTime createdAt() {
        // The migration framework orders migrations by this value.
        return ZonedDateTime.parse("2024-07-30T08:01:20Z");
    }

    @Override
    public void upgrade() {
        // Because of this check, a rerun never overwrites anything, and neither does a later start
        // on a cluster whose config was already saved through the REST resource.
        if (clusterConfigService.get(DataWarehouseConfig.class) == null) {
            clusterConfigService.write(new DataWarehouseConfig(null, systemConfig.getIcebergCommitInterval(), systemConfig.getRetention()));
        }
    }
}
