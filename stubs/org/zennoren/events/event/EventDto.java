// Stand-in for the host's indexed event, as stored in the events index (snake_case JSON).
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public record EventDto(@JsonProperty("id") String id,
                       @JsonProperty("event_definition_type") String eventDefinitionType,
                       @JsonProperty("event_definition_id") String eventDefinitionId,
                       @JsonProperty("timestamp") DateTime eventTimestamp,
                       @JsonProperty("message") String message,
                       @JsonProperty("source") String source,
                       @JsonProperty("key") String key,
                       @JsonProperty("priority") long priority,
                       @JsonProperty("alert") boolean alert,
                       @JsonProperty("fields") Map<String, String> fields,
                       @JsonProperty("scores") Map<String, Double> scores,
                       @JsonProperty("associated_assets") Set<String> associatedAssets) {
    public EventDto {
        fields = fields == null ? Map.of() : fields;
        scores = scores == null ? Map.of() : scores;
        associatedAssets = associatedAssets == null ? Set.of() : associatedAssets;
    }

    public EventDto withScores(Map<String, Double> newScores) {
        return new EventDto(id, eventDefinitionType, eventDefinitionId, eventTimestamp, message, source, key, priority, alert, fields, newScores, associatedAssets);
    }
}
