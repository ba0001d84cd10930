// Stand-in for the host scheduler's schedule that runs a trigger once.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.scheduler.JobSchedule;

public record OnceJobSchedule(@JsonProperty("type") String type) implements JobSchedule {
    public static final String TYPE_NAME = "once";

    public static OnceJobSchedule create() {
        return new OnceJobSchedule(TYPE_NAME);
    }
}
