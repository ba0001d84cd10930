// Stand-in for the host scheduler's schedule that runs a trigger every interval.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

import org.zennoren.scheduler.JobSchedule;

public record IntervalJobSchedule(@JsonProperty("type") String type,
                                  @JsonProperty("interval") long interval,
                                  @JsonProperty("unit") TimeUnit unit) implements JobSchedule {
    public static final String TYPE_NAME = "interval";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long interval;
        private TimeUnit unit;

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public IntervalJobSchedule build() {
            return new IntervalJobSchedule(TYPE_NAME, interval, unit);
        }
    }
}
