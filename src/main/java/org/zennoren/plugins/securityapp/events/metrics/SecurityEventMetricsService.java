/*
 * Feeds durations of security events into metric registry histograms named under security_events,
 * and stores a mark on the event record so that each metric counts once per record. recordMetric
 * takes its durations from SecurityEventMetric values, while recordTimeFirstResponse computes one
 * from the current time. Both go through record, which checks the stored mark before updating and
 * sets the mark after.
 */
package org.zennoren.plugins.securityapp.events.metrics;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * Times of security events as histograms in milliseconds. Each metric counts once per event record.
 */
public class SecurityEventMetricsService {
    static final String TIME_FIRST_RESPONSE = "time_first_response";

    private final DBSecurityEventService dbEventService;
    private final MetricRegistry metricRegistry;

    @Inject
    public SecurityEventMetricsService(DBSecurityEventService dbEventService, MetricRegistry metricRegistry) {
        this.dbEventService = dbEventService;
        this.metricRegistry = metricRegistry;
    }

    public void recordMetric(SecurityEvent event, Set<SecurityEventMetric> metrics) {
        metrics.forEach(metric -> record(event, metric.name(), metric.durationMillis()));
    }

    /**
     * The time from the opening of the record, or from the event, to its first change of status.
     */
    public void recordTimeFirstResponse(SecurityEvent event) {
        final DateTime start = event.openedAt() != null ? event.openedAt() : event.event().eventTimestamp();
        // The start is the opening time, or the event time when the record was never opened.
        // Example: opened 1500 ms before now gives 1500.
        record(event, TIME_FIRST_RESPONSE, DateTime.now(DateTimeZone.UTC).getMillis() - start.getMillis());
    }

    private void record(SecurityEvent event, String name, long durationMillis) {
        // A record without an id has nowhere to hold a mark, so nothing is recorded for it.
        if (event.id() == null || dbEventService.isMetricRecorded(event.id(), name)) {
            return;
        }
        metricRegistry.histogram(MetricRegistry.name("security_events", name)).update(durationMillis);
        dbEventService.addMetricRecorded(event.id(), name);
    }
}
