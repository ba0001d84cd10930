// Stand-in for the host's system notification: type, severity, key and details.
package org.graylog2.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class Notification {
    /**
     * Only GENERIC is defined in this stub, while the host's Notification.Type has many more
     * types.
     */
    public enum Type {GENERIC}

    public enum Severity {NORMAL, URGENT}

    private final Instant timestamp = Instant.now();
    private Type type;
    private Severity severity;
    private String key;
    private final Map<String, Object> details = new LinkedHashMap<>();

    public Notification addType(Type type) {
        this.type = type;
        return this;
    }

    public Notification addSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Notification addKey(String key) {
        this.key = key;
        return this;
    }

    public Notification addDetail(String name, Object value) {
        details.put(name, value);
        return this;
    }

    @JsonProperty("timestamp")
    public Instant getTimestamp() {
        return timestamp;
    }

    @JsonProperty("type")
    public Type getType() {
        return type;
    }

    @JsonProperty("severity")
    public Severity getSeverity() {
        return severity;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("details")
    public Map<String, Object> getDetails() {
        return details;
    }
}
