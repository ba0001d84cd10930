package org.zennoren.plugins.datawarehouse.migration;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Removes the instant archiving of earlier versions; a new installation has none.
 */
public class V20240715065605_DeleteInstantArchving extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-15T06:56:05Z");
    }

    @Override
    public void upgrade() {
    }
}
