package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * An event record was opened: the time from the event to its record.
 */
public record OpenAction(SecurityEvent event, DateTime eventTimestamp) implements SecurityEventMetric {
    @Override
    public String name() {
        return "open";
    }

    @Override
    public long durationMillis() {
        return event.updatedAt().getMillis() - eventTimestamp.getMillis();
    }
}
