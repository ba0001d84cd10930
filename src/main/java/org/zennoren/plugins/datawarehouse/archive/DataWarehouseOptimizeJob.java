package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerUpdate;

/**
 * Scheduler job that optimizes the tables of one stream, or of all streams: rewrites small data
 * files toward the target size and expires old snapshots.
 */
public class DataWarehouseOptimizeJob implements Job {
    public static final String TYPE_NAME = "data-warehouse-optimize-v1";

    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66cf617e78917f2a1d97ee70")
            .title("Data Warehouse Optimize Job")
            .description("Built-in job definition for data warehouse optimizations.")
            .config(Config.builder().build())
            .build();

    public enum Action {
        ALL, REWRITE_DATA_FILES, EXPIRE_SNAPSHOTS;

        /**
         * Case-insensitive; an unknown action throws IllegalArgumentException.
         */
        public static Action fromString(String action) {
            try {
                return valueOf(action.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new IllegalArgumentException("Unknown optimize action <" + action + ">");
            }
        }
    }

    public interface Factory extends Job.Factory<DataWarehouseOptimizeJob> {
        @Override
        DataWarehouseOptimizeJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataWarehouseOptimizeJob(@Assisted JobDefinitionDto jobDefinition) {
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        throw new UnsupportedOperationException("Optimize is not available yet");
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseOptimizeJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Without a stream id the job covers all streams. Null sizes, counts and ages mean the
     * defaults of the table.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {
        @JsonProperty("action")
        public abstract Action action();

        @JsonProperty("stream_id")
        public abstract Optional<String> streamId();

        @JsonProperty("is_scheduled")
        public abstract boolean isScheduled();

        @Nullable
        @JsonProperty("target_file_size_bytes")
        public abstract Long targetFileSizeBytes();

        @Nullable
        @JsonProperty("retain_last_num_snapshots")
        public abstract Integer retainLastNumSnapshots();

        @Nullable
        @JsonProperty("expire_snapshots_older_than")
        public abstract Duration expireSnapshotsOlderThan();

        public static Builder builder() {
            return Builder.create();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseOptimizeJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonProperty("action")
            public abstract Builder action(Action action);

            @JsonProperty("stream_id")
            public abstract Builder streamId(String streamId);

            @JsonProperty("is_scheduled")
            public abstract Builder isScheduled(boolean isScheduled);

            @JsonProperty("target_file_size_bytes")
            public abstract Builder targetFileSizeBytes(@Nullable Long targetFileSizeBytes);

            @JsonProperty("retain_last_num_snapshots")
            public abstract Builder retainLastNumSnapshots(@Nullable Integer retainLastNumSnapshots);

            @JsonProperty("expire_snapshots_older_than")
            public abstract Builder expireSnapshotsOlderThan(@Nullable Duration expireSnapshotsOlderThan);

            abstract Data autoBuild();

            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
