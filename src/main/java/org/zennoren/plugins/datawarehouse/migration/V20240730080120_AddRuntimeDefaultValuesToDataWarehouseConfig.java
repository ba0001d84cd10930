package org.zennoren.plugins.datawarehouse.migration;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Adds the runtime defaults to a stored config; DataWarehouseConfig.create already supplies them when they are missing.
 */
public class V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-30T08:01:20Z");
    }

    @Override
    public void upgrade() {
    }
}
