// Stand-in for the host's log message: a message text, a source, a timestamp and named fields.
package org.graylog2.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Message {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    Message(String message, String source, DateTime timestamp) {
        fields.put("message", message);
        fields.put("source", source);
        fields.put("timestamp", timestamp);
    }

    /**
     * Fields without a value are not kept.
     */
    public void addField(String key, Object value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    public String getId() {
        return (String) fields.get("_id");
    }

    public DateTime getTimestamp() {
        return (DateTime) fields.get("timestamp");
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
