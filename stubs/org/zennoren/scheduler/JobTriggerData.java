// Stand-in for the host scheduler's trigger data, typed by its "type" through the registered Jackson subtypes.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface JobTriggerData {
    @JsonProperty("type")
    String type();

    interface Builder<SELF> {
        @JsonProperty("type")
        SELF type(String type);
    }
}
