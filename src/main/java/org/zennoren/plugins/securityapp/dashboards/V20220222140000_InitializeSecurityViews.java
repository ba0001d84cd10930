/*
 * Migration step identified by its creation time, which createdAt returns as a parsed UTC
 * timestamp.
 */
package org.zennoren.plugins.securityapp.dashboards;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Installs the security app's views.
 */
public class V20220222140000_InitializeSecurityViews extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-02-22T14:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
