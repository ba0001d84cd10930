/*
 * A migration for the security metrics; createdAt orders it among the other migrations.
 */
package org.zennoren.plugins.securityapp.migrations;

import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;

/**
 * Installs the security metrics.
 */
public class V20240410160000_InstallSecurityMetrics extends Migration {
    @Override
    public ZonedDateTime createdAt() {
        // The text is parsed as an ISO instant in UTC.
        return ZonedDateTime.parse("2024-04-10T16:00:00Z");
    }

    @Override
    public void upgrade() {
    }
}
