package org.zennoren.plugins.securityapp.events.metrics;

/**
 * A metric of a security event: its name and the time it measures.
 */
public interface SecurityEventMetric {
    String name();

    long durationMillis();
}
