// Stand-in for the host scheduler's schedule of a trigger: once or at an interval.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = OnceJobSchedule.class, name = OnceJobSchedule.TYPE_NAME),
        @JsonSubTypes.Type(value = IntervalJobSchedule.class, name = IntervalJobSchedule.TYPE_NAME)})
public interface JobSchedule {
    @JsonProperty("type")
    String type();
}
