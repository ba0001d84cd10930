// Stand-in for the host's audit log: keeps every event sent, newest last, for the runner's host endpoint.
package org.graylog2.audit;

import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class AuditEventSender {
    /**
     * The host's AuditEventSender is an interface; this stub stores all events in memory.
     */
    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public void success(AuditActor actor, String type, Map<String, Object> context) {
        entries.add(new Entry(Instant.now(), actor, type, true, context));
    }

    public void failure(AuditActor actor, String type, Map<String, Object> context) {
        entries.add(new Entry(Instant.now(), actor, type, false, context));
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    public record Entry(Instant timestamp, AuditActor actor, String type, boolean success, Map<String, Object> context) {
    }
}
