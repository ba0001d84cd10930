package org.zennoren.plugins.securityapp.events.metrics;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * An event was closed: the time from its opening, or from the event when it was never opened, to its closing.
 */
public record CloseAction(SecurityEvent event) implements SecurityEventMetric {
    @Override
    public String name() {
        return "close";
    }

    @Override
    public long durationMillis() {
        final long start = event.openedAt() != null ? event.openedAt().getMillis() : event.event().eventTimestamp().getMillis();
        return (event.closedAt() != null ? event.closedAt() : event.updatedAt()).getMillis() - start;
    }
}
