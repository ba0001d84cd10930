/*
 * A scheduler job that retrieves archived data warehouse data for one trigger. execute reads the
 * trigger's Data payload, takes a cluster lock keyed by this class's name, and runs the retrieval
 * operation against the active catalog. It maps the outcome to a trigger update: done, cancelled,
 * retry after five seconds while the lock is held, or error. Config and Data are AutoValue types
 * read and written by Jackson under the same type name. Data carries both a full filter and older
 * from/to/inclusion fields, and getDataWarehouseFilter rebuilds a filter from those older fields
 * when the full one is absent.
 */
package org.zennoren.plugins.datawarehouse.archive;

import autovalue.shaded.org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseRetrievalJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetrievalJob.class);

    /**
     * This name is the Jackson type id for both Config and Data. Serialized job definitions or
     * trigger data carrying a different name would not map to these classes.
     */
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";
    /**
     * Delay before the trigger is re-run when another holder already has the lock.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    /**
     * The definition has a fixed id, and its config holds nothing but the type name set by the
     * builder.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Warehouse Retrieval Job")
            .description("Built-in job definition for data warehouse retrievals.")
            .config(Config.builder().build())
            .build();

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseRetrievalOperation retrievalOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * Assisted-injection factory: the scheduler supplies the job definition and Guice supplies the
     * remaining constructor arguments.
     */
    public interface Factory extends Job.Factory<DataWarehouseRetrievalJob> {
        @Override
        DataWarehouseRetrievalJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataWarehouseRetrievalJob(
            @Assisted JobDefinitionDto jobDefinition, // needed for Job.Factory
            DataWarehouseRuntimeService dataWarehouseRuntimeService,
            DataWarehouseRetrievalOperation retrievalOperation,
            RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.retrievalOperation = retrievalOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        final Optional<IcebergCatalog> optionalActiveCatalog = dataWarehouseRuntimeService.activeCatalog();

        // A missing catalog ends the trigger with ERROR and no next run; it is returned, not
        // thrown, so no exception reaches the scheduler.
        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing retrieval operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        final IcebergCatalog catalog = optionalActiveCatalog.get();

        // The cast assumes the payload is this job's Data; any other JobTriggerData type would
        // raise ClassCastException here. A trigger with no payload fails with an error update.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // The lock service is closed on every return and every exception leaving this block,
        // including the retry and error branches.
        try (final var lockService = refreshingLockServiceFactory.create()) {
            final String resource = DataWarehouseRetrievalJob.class.getCanonicalName();
            try {
                // The lock resource is the class name, and the trigger id goes along with it. If
                // the lock is already held, AlreadyLockedException is thrown and handled below by
                // rescheduling rather than failing.
                lockService.acquireAndKeepLock(resource, trigger.id());
                // Progress from the retrieval is forwarded straight to the job context, and the
                // context itself is also passed to the operation.
                DataWarehouseRetrievalOperation.Result result = retrievalOperation.retrieveArchive(catalog,
                        data.archiveName(), data.tableIdentifier(), data.streamId(), getDataWarehouseFilter(data),
                        jobCtx::updateProgress, jobCtx);
                // Cancellation is checked only after retrieval returns. A cancelled run reports
                // CANCELLED and skips the result log.
                if (jobCtx.isCancelled()) {
                    LOG.info("Data warehouse retrieval for stream {}/{} cancelled.", data.archiveName(),
                            data.streamId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }
                LOG.info("Finished retrieval of archive <{}/{}> in {} - status={} retrieved-docs={} filtered-docs={} index-failures={}",
                        data.archiveName(), data.streamId(), DurationFormatUtils.formatDurationHMS(
                                result.duration().toMillis()),
                        result.status(),
                        result.retrievedDocuments(), result.filteredDocuments(), result.indexFailures());

                // A completed retrieval ends the trigger with no further scheduled run.
                return JobTriggerUpdate.withoutNextTime();
            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                // The retry goes through the context's update helper, so the same trigger runs
                // again after 5000 ms.
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IOException | IllegalStateException e) {
                throw new JobExecutionException("Archive retrieval failed", trigger,
                        JobTriggerUpdate.withError(trigger), e);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archive retrieval failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }
    }

    /**
     * Newer payloads return their stored filter unchanged. For older payloads a filter is built
     * from the legacy fields. For example, from=10:00, to=12:00 gives a filter bounded 10:00 to
     * 12:00 with a matching time-range expression, an empty extra-filter set and AND as the
     * operator.
     */
    private DataWarehouseFilter getDataWarehouseFilter(Data data) {
        if (data.dataWarehouseFilter() != null) {
            return data.dataWarehouseFilter();
        }
        // for backwards compatibility with job data that has no data warehouse filter
        final var from = data.timestampFrom();
        final var to = data.timestampTo();
        final var inclusionType = data.inclusionType();
        return new DataWarehouseFilter(
                from,
                to,
                inclusionType,
                new TimeRangeFilterExpression(from, to, inclusionType),
                Set.of(),
                RetrievalFilter.Operator.AND
        );
    }


    /**
     * Config has no settings of its own beyond the type; it exists so the definition can be
     * serialized under TYPE_NAME.
     */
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
                return new AutoValue_DataWarehouseRetrievalJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                // Setting the type again here forces TYPE_NAME even if a caller or the
                // deserializer set another value on the builder.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Unknown JSON properties are ignored, so payloads with extra fields still deserialize.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {
        private static final String FIELD_DATA_WAREHOUSE_FILTER = "data_warehouse_filter";

        private static final String FIELD_TABLE_IDENTIFIER = "table_identifier";
        private static final String FIELD_ARCHIVE_NAME = "archive_name";

        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";

        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";

        private static final String FIELD_STREAM_ID = "stream_id";

        public static final String INCLUSION_TYPE = "inclusion_type";

        /**
         * The table identifier is written as a string by this converter and read back by the
         * FromString converter on the builder; the two must stay symmetric.
         */
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty(FIELD_TABLE_IDENTIFIER)
        public abstract TableIdentifier tableIdentifier();

        @JsonProperty(FIELD_ARCHIVE_NAME)
        public abstract String archiveName();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        @JsonProperty(FIELD_STREAM_ID)
        public abstract String streamId();

        @JsonProperty(INCLUSION_TYPE)
        public abstract IcebergFilter.InclusionType inclusionType();

        /**
         * Null for payloads written without a full filter; getDataWarehouseFilter falls back to
         * the legacy fields in that case.
         */
        @JsonProperty(FIELD_DATA_WAREHOUSE_FILTER)
        public abstract @Nullable DataWarehouseFilter dataWarehouseFilter();

        /**
         * The filter must not be null here, because its from, to and inclusion type are copied
         * into the legacy fields. The resulting payload is then also readable through the fallback
         * path.
         */
        public static Data create(
                TableIdentifier tableIdentifier,
                String archiveName,
                String streamId,
                DataWarehouseFilter dataWarehouseFilter
        ) {
            return Data.builder()
                    .type(TYPE_NAME)
                    .tableIdentifier(tableIdentifier)
                    .archiveName(archiveName)
                    .streamId(streamId)
                    .dataWarehouseFilter(dataWarehouseFilter)
                    // for backwards compatibility
                    .timestampFrom(dataWarehouseFilter.from())
                    .timestampTo(dataWarehouseFilter.to())
                    .inclusionType(dataWarehouseFilter.inclusionType())
                    .build();
        }

        /**
         * Unlike create(), this builder starts without a type, but build() sets TYPE_NAME anyway.
         */
        public static Builder builder() {
            return new AutoValue_DataWarehouseRetrievalJob_Data.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRetrievalJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            @JsonProperty(FIELD_TABLE_IDENTIFIER)
            public abstract Builder tableIdentifier(TableIdentifier tableIdentifier);

            @JsonProperty(FIELD_ARCHIVE_NAME)
            public abstract Builder archiveName(String archiveName);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant timestampTo);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(String streamId);

            @JsonProperty(INCLUSION_TYPE)
            public abstract Builder inclusionType(IcebergFilter.InclusionType inclusionType);

            @JsonProperty(FIELD_DATA_WAREHOUSE_FILTER)
            public abstract Builder dataWarehouseFilter(@Nullable DataWarehouseFilter dataWarehouseFilter);

            abstract Data autoBuild();

            /**
             * As in Config, build() overrides any type set earlier so the payload always carries
             * TYPE_NAME.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
