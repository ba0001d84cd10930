/*
 * Scheduler job that deletes archived data, together with the Config and trigger Data types it is
 * stored under. execute needs the active catalog, reads this job's Data from the trigger, and
 * passes tables, range and full-delete flag to the deletion operation, forwarding its percentages
 * to the execution context. A finished run sets no next time, so each trigger runs once. Both
 * builders force TYPE_NAME as the type, which ties stored triggers and definitions back to these
 * classes.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler job that deletes a time range, or everything on a full delete, from the given tables.
 */
public class DataWarehouseDeletionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseDeletionJob.class);
    /**
     * Used as the Jackson type name of Config and Data and forced as their type in both builders.
     * Changing it stops stored definitions and triggers from mapping back to these classes.
     */
    public static final String TYPE_NAME = "data-warehouse-delete-v1";

    /**
     * Fixed definition id and an empty Config, built once for the scheduler to register.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084f0")
            .title("Data Warehouse Deletion Job")
            .description("Built-in job definition for data warehouse deletions.")
            .config(Config.builder().build())
            .build();

    public interface Factory extends Job.Factory<DataWarehouseDeletionJob> {
        @Override
        DataWarehouseDeletionJob create(JobDefinitionDto jobDefinition);
    }

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseDeletionOperation deletionOperation;

    /**
     * The job definition is accepted for the factory but not kept. execute relies only on the
     * trigger.
     */
    @Inject
    public DataWarehouseDeletionJob(@Assisted JobDefinitionDto jobDefinition,
                                    DataWarehouseRuntimeService dataWarehouseRuntimeService,
                                    DataWarehouseDeletionOperation deletionOperation) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.deletionOperation = deletionOperation;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();
        // Checked before the trigger data. Without a catalog the trigger ends in ERROR with no
        // next time, and no exception is thrown.
        final Optional<IcebergCatalog> catalog = dataWarehouseRuntimeService.activeCatalog();
        if (catalog.isEmpty()) {
            LOG.warn("No active catalog - not executing deletion operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        // The cast expects this job's Data. Missing data raises JobExecutionException carrying an
        // error update for the trigger.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));
        // The context's updateProgress receives a percentage after each table.
        deletionOperation.deleteArchive(catalog.get(), data.tableIdentifiers(), data.timestampFrom(), data.timestampTo(),
                data.fullDelete(), ctx::updateProgress);
        LOG.info("Finished deletion from {} (full delete: {})", data.tableIdentifiers(), data.fullDelete());
        // Without a next time, the trigger is not scheduled again after a run that completes.
        return JobTriggerUpdate.withoutNextTime();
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
                // Presetting the type lets a builder from create carry TYPE_NAME even before
                // build.
                return new AutoValue_DataWarehouseDeletionJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                // Setting the type again just before the generated autoBuild keeps it TYPE_NAME,
                // whatever a caller or deserialization set.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * The tables to delete from; from and to are null on a full delete.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {
        /**
         * Each identifier is written as a string here and read back through the FromString
         * converter on the builder setter, so the two converters must stay symmetric.
         */
        @JsonSerialize(contentConverter = TableIdentifierConverter.ToString.class)
        @JsonProperty("table_identifiers")
        public abstract List<TableIdentifier> tableIdentifiers();

        @Nullable
        @JsonProperty("timestamp_from")
        public abstract Instant timestampFrom();

        @Nullable
        @JsonProperty("timestamp_to")
        public abstract Instant timestampTo();

        /**
         * When true, whole tables are dropped and the timestamps are ignored.
         */
        @JsonProperty("full_delete")
        public abstract boolean fullDelete();

        /**
         * The builder sets the type, so callers give only tables, range and flag.
         */
        public static Data create(List<TableIdentifier> tableIdentifiers, @Nullable Instant from, @Nullable Instant to, boolean fullDelete) {
            return Builder.create()
                    .tableIdentifiers(tableIdentifiers)
                    .timestampFrom(from)
                    .timestampTo(to)
                    .fullDelete(fullDelete)
                    .build();
        }

        /**
         * Unknown JSON fields are skipped on both class and builder instead of failing
         * deserialization.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseDeletionJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonDeserialize(contentConverter = TableIdentifierConverter.FromString.class)
            @JsonProperty("table_identifiers")
            public abstract Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers);

            @JsonProperty("timestamp_from")
            public abstract Builder timestampFrom(@Nullable Instant timestampFrom);

            @JsonProperty("timestamp_to")
            public abstract Builder timestampTo(@Nullable Instant timestampTo);

            @JsonProperty("full_delete")
            public abstract Builder fullDelete(boolean fullDelete);

            abstract Data autoBuild();

            /**
             * Same forcing of the type as in Config.build.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
