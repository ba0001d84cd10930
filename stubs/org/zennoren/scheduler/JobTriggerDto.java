// Stand-in for the host scheduler's trigger: which job runs when, with its data, schedule, status and lock.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = JobTriggerDto.Builder.class)
public abstract class JobTriggerDto {
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("job_definition_type")
    public abstract String jobDefinitionType();

    @JsonProperty("job_definition_id")
    public abstract String jobDefinitionId();

    @JsonProperty("next_time")
    public abstract DateTime nextTime();

    @JsonProperty("triggered_at")
    public abstract Optional<DateTime> triggeredAt();

    @JsonProperty("status")
    public abstract JobTriggerStatus status();

    @JsonProperty("is_cancelled")
    public abstract boolean isCancelled();

    @JsonProperty("lock")
    public abstract JobTriggerLock lock();

    @JsonProperty("schedule")
    public abstract JobSchedule schedule();

    @JsonProperty("data")
    public abstract Optional<JobTriggerData> data();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_JobTriggerDto.Builder()
                    .nextTime(DateTime.now(DateTimeZone.UTC))
                    .status(JobTriggerStatus.RUNNABLE)
                    .isCancelled(false)
                    .lock(JobTriggerLock.empty());
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("job_definition_type")
        public abstract Builder jobDefinitionType(String jobDefinitionType);

        @JsonProperty("job_definition_id")
        public abstract Builder jobDefinitionId(String jobDefinitionId);

        @JsonProperty("next_time")
        public abstract Builder nextTime(DateTime nextTime);

        @JsonProperty("triggered_at")
        public abstract Builder triggeredAt(DateTime triggeredAt);

        @JsonProperty("status")
        public abstract Builder status(JobTriggerStatus status);

        @JsonProperty("is_cancelled")
        public abstract Builder isCancelled(boolean isCancelled);

        @JsonProperty("lock")
        public abstract Builder lock(JobTriggerLock lock);

        @JsonProperty("schedule")
        public abstract Builder schedule(JobSchedule schedule);

        @JsonProperty("data")
        public abstract Builder data(JobTriggerData data);

        public abstract JobTriggerDto build();
    }
}
