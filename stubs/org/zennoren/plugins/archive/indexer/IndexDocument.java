// Stand-in for the archive plug-in's document of one message: message, source, timestamp, streams and other fields.
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class IndexDocument {
    private final String message;
    private final String source;
    private final String timestamp;
    private final List<String> streams;
    private final Map<String, Object> fields;

    @JsonCreator
    public IndexDocument(@JsonProperty("message") String message,
                         @JsonProperty("source") String source,
                         @JsonProperty("timestamp") String timestamp,
                         @JsonProperty("streams") List<String> streams,
                         @JsonProperty("fields") Map<String, Object> fields) {
        this.message = message;
        this.source = source;
        this.timestamp = timestamp;
        this.streams = streams == null ? List.of() : streams;
        this.fields = fields == null ? Map.of() : fields;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return timestamp;
    }

    @JsonProperty("streams")
    public List<String> getStreams() {
        return streams;
    }

    @JsonProperty("fields")
    public Map<String, Object> getFields() {
        return fields;
    }
}
