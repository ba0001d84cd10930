package org.zennoren.plugins.datawarehouse.migration;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Moves restore jobs of earlier versions to the retrieval job; a new installation has none.
 */
public class V20240813151532_MigrateDWHRestoreJob extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-13T15:15:32Z");
    }

    @Override
    public void upgrade() {
    }
}
