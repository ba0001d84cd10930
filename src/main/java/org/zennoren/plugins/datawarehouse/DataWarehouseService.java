/*
 * Coordinates Data Warehouse archive operations. It pages and looks up catalog entries for
 * display, and it turns requests for deletion, retrieval and optimization into scheduler job
 * triggers. Those triggers point at job definitions that this class finds or creates on each call.
 * A catalog entry links a stream to its Iceberg table and to its restore history, and deletion and
 * restore cleanup read that history to remove restored indices. getProgress and cancelJob find the
 * same triggers again, by definition id or by data type, and getProgress maps each trigger's data
 * payload to a progress record by its job kind.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchive;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set once by injection, so all changing state lives in the catalog, the
 * scheduler stores and the index cluster.
 */
@Singleton
public class DataWarehouseService {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseService.class);

    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseIcebergConfiguration icebergConfiguration;
    private final Indices indices;
    private final DataWarehouseLicenseCheck licenseCheck;

    @Inject
    public DataWarehouseService(final ArchiveIndexSetProvider archiveIndexSetProvider,
                                final IndexTools indexTools,
                                final DBJobDefinitionService jobDefinitionService,
                                final DBJobTriggerService jobTriggerService,
                                final DataWarehouseCatalogService catalogService,
                                final DataWarehouseIcebergConfiguration icebergConfiguration,
                                final Indices indices,
                                final DataWarehouseLicenseCheck licenseCheck) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.icebergConfiguration = icebergConfiguration;
        this.indices = indices;
        this.licenseCheck = licenseCheck;
    }

    /**
     * Turns Iceberg table identifiers into display names. When the namespace has more than two
     * levels, only levels 1 and 2 are kept, which drops level 0, any deeper levels and the table
     * name. For example, namespace a.b.c with table t gives "b.c". Identifiers with two or fewer
     * namespace levels keep their full toString form.
     */
    public static List<String> getShortenedTableIdentifiers(final List<TableIdentifier> identifiers) {
        return identifiers.stream()
                .map(i -> {
                    if (i.namespace().length() > 2) {
                        // Construct shortened name with "level1.level2"
                        return i.namespace().level(1) + "." + i.namespace().level(2);
                    }
                    return i.toString();
                })
                .toList();
    }

    /**
     * Builds a Mongo filter from the free-text query, passing last_known_stream_title as the
     * default field, and builds a sort from the order and sort-by parameters. The catalog then
     * applies both, together with the stream permission predicate and the page bounds. The
     * response echoes the query, sort and order back and takes its total from the catalog's
     * pagination.
     */
    public PageListResponse<DataWarehouseArchive> getArchives(final Predicate<String> streamPermissionPredicate, final PaginationParameters paginationParams) {
        final Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataWarehouseArchive.ENTITY_ATTRIBUTES).createDbQuery(List.of(), paginationParams.getQuery());
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(paginationParams.getSortBy());

        final PaginatedList<CatalogEntry> catalogEntries = catalogService.find(
                streamPermissionPredicate,
                dbQuery,
                dbSort,
                paginationParams.getPage(),
                paginationParams.getPerPage());

        final List<DataWarehouseArchive> archives = catalogEntries.stream().map(DataWarehouseArchive::fromCatalogEntry).toList();

        return PageListResponse.create(
                paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                archives,
                DataWarehouseArchive.ENTITY_ATTRIBUTES,
                DataWarehouseArchive.ENTITY_DEFAULTS);
    }


    /**
     * Empty when the catalog has no entry for the stream.
     */
    public Optional<DataWarehouseArchive> getArchiveByStreamId(final String streamId) {
        return catalogService.findByStreamId(streamId).map(DataWarehouseArchive::fromCatalogEntry);
    }

    /**
     * Collects the Iceberg table of each catalog entry for the given streams and queues one
     * deletion job covering all of them, with the optional from/to bounds and the fullDelete flag.
     * When fullDelete is set, each catalog entry is removed right away, after its restored indices
     * are deleted if wipeRestores is also set. One trigger is created even when no entries or
     * tables are found, and it then carries an empty table list.
     */
    public void scheduleArchiveDeletions(final List<String> streamIds,
                                         @Nullable final Instant from,
                                         @Nullable final Instant to,
                                         final boolean fullDelete,
                                         final boolean wipeRestores) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);
        // Try-with-resources closes the catalog stream; the trigger is created inside the block
        // only after the stream has been fully consumed.
        try (Stream<CatalogEntry> stream = catalogService.findByStreamIds(streamIds)) {
            final List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            stream
                    .forEach(catalogEntry -> {
                        final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                        // An entry without a table identifier is left out of the job, but it is
                        // still deleted below when fullDelete is set.
                        if (Objects.nonNull(tableIdentifier)) {
                            tableIdentifiers.add(tableIdentifier);
                        }

                        if (fullDelete) {
                            // A null restore history is tolerated here. Each recorded restore
                            // operation has its indices deleted and is removed from the catalog
                            // before the entry itself goes.
                            if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                                catalogEntry.restoreHistory().forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                            }

                            // The entry is gone from the catalog before the trigger below is
                            // created.
                            catalogService.delete(catalogEntry);
                        }
                    });

            // Runs once. If the definition has no id, requireNonNull throws NullPointerException.
            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType(DataWarehouseDeletionJob.TYPE_NAME)
                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                    .data(DataWarehouseDeletionJob.Data.create(tableIdentifiers, from, to, fullDelete))
                    .schedule(OnceJobSchedule.create()).build());
        }
    }

    /**
     * Looks up the job definition matching the given instance and creates it when it is absent, so
     * callers need no prior setup. A null result raises NullPointerException.
     */
    private JobDefinitionDto getArchiveJobDefinition(final JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(jobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Throws IllegalStateException when no archive index set is available; the index set is needed
     * to name restored indices.
     */
    private IndexSet getArchiveIndexSet() {
        return archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive restore."));
    }


    /**
     * Rejects the request with IllegalStateException when the license check fails, before touching
     * the scheduler. Otherwise one run-once retrieval trigger is created per catalog entry that
     * has an Iceberg table. Each trigger carries the same filter plus that entry's table, last
     * known stream title and stream id. Streams with no catalog entry or no table get no job and
     * raise no error.
     */
    public void scheduleArchiveRetrieval(final Set<String> streamIds, final DataWarehouseFilter dataWarehouseFilter) {
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }

        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);

        try (Stream<CatalogEntry> catalogStream = catalogService.findByStreamIds(streamIds)) {
            // Schedule a separate job for each source
            catalogStream
                    .filter(catalogEntry -> Objects.nonNull(catalogEntry.icebergTableIdentifier()))
                    .forEach(catalogEntry -> jobTriggerService.create(JobTriggerDto.builder()
                            .jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME)
                            .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                            .data(DataWarehouseRetrievalJob.Data.create(
                                    catalogEntry.icebergTableIdentifier(),
                                    catalogEntry.lastKnownStreamTitle(),
                                    catalogEntry.streamId(),
                                    dataWarehouseFilter))
                            .schedule(OnceJobSchedule.create()).build()));
        }
    }

    /**
     * Queues a single manual optimize run for one stream, which must have a catalog entry, else
     * IllegalStateException. A non-positive size or snapshot count becomes null, and a null or
     * empty duration string becomes null, which leaves that setting unset in the job data. For
     * example, targetFileSizeBytes 0 and retainLastNumSnapshots 5 give null and 5. isScheduled
     * false separates this run from the automatic one in getProgress.
     */
    public void scheduleDataOptimize(final String streamId,
                                     final String actionString,
                                     final long targetFileSizeBytes,
                                     final int retainLastNumSnapshots,
                                     final String expireSnapshotsOlderThanString) {
        // The definition is found or created before the stream check, so it exists even when the
        // call then fails.
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isEmpty()) {
            throw new IllegalStateException(StringUtils.f("No Data Warehouse catalog entry found for stream %s", streamId));
        }

        final Duration expireSnapshotsOlderThan;
        // Expects ISO-8601 duration text such as PT24H or P7D. Any other text becomes
        // IllegalArgumentException, with the parse error as its cause.
        if (!Strings.isNullOrEmpty(expireSnapshotsOlderThanString)) {
            try {
                expireSnapshotsOlderThan = Duration.parse(expireSnapshotsOlderThanString);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Couldn't parse duration", e);
            }
        } else {
            expireSnapshotsOlderThan = null;
        }

        final DataWarehouseOptimizeJob.Action action = DataWarehouseOptimizeJob.Action.fromString(actionString);
        jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseOptimizeJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .data(DataWarehouseOptimizeJob.Data.builder()
                        .action(action)
                        .streamId(streamId)
                        .isScheduled(false)
                        .targetFileSizeBytes(targetFileSizeBytes > 0 ? targetFileSizeBytes : null)
                        .retainLastNumSnapshots(retainLastNumSnapshots > 0 ? retainLastNumSnapshots : null)
                        .expireSnapshotsOlderThan(expireSnapshotsOlderThan)
                        .build())
                .schedule(OnceJobSchedule.create()).build());
    }

    /**
     * Keeps one recurring optimize trigger in line with the config. When a backend is active and
     * the optimize job is enabled, the trigger is created if missing and then overwritten with the
     * current interval and data, with its next run one interval from now. Otherwise the trigger is
     * deleted. Because the trigger id is fixed, repeated calls update or remove the same trigger
     * instead of adding new ones.
     */
    public void scheduleAutomaticOptimize(final DataWarehouseConfig config) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        final String jobDefinitionId = Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null");
        // Fixed id shared by the create, update and delete paths below.
        final String triggerId = "66cf617e78917f2a1d97ee6f";

        if (config.activeBackend() != null && config.optimizeJobEnabled()) {
            final Duration interval = config.optimizeJobInterval();
            // plusSeconds takes an int, so Ints.saturatedCast clamps larger second counts to
            // Integer.MAX_VALUE. For example, a one-hour interval adds 3600 seconds.
            final DateTime nextTime = DateTime.now(DateTimeZone.UTC).plusSeconds(Ints.saturatedCast(interval.toSeconds()));
            LOG.info("Enable scheduling of the optimize job with interval <{}>", interval);

            // The automatic run uses action ALL and sets no stream id. It takes the file size from
            // the stored config and the snapshot settings from the Iceberg configuration.
            final DataWarehouseOptimizeJob.Data triggerData = DataWarehouseOptimizeJob.Data.builder()
                    .action(DataWarehouseOptimizeJob.Action.ALL)
                    .isScheduled(true)
                    .targetFileSizeBytes(config.icebergTargetFileSize())
                    .retainLastNumSnapshots(icebergConfiguration.retainLastNumSnapshots())
                    .expireSnapshotsOlderThan(icebergConfiguration.expireSnapshotsOlderThan())
                    .build();
            final IntervalJobSchedule triggerSchedule = IntervalJobSchedule.builder().interval(interval.toSeconds()).unit(TimeUnit.SECONDS).build();

            // getOrCreate returns the existing trigger when one with this id already exists, and
            // that trigger may hold older settings; the update below writes the current ones onto
            // it.
            final JobTriggerDto trigger = jobTriggerService.getOrCreate(JobTriggerDto.builder()
                    .id(triggerId)
                    .jobDefinitionType(jobDefinition.config().type())
                    .jobDefinitionId(jobDefinitionId)
                    .nextTime(nextTime)
                    .data(triggerData)
                    .schedule(triggerSchedule)
                    .build());

            jobTriggerService.update(trigger.toBuilder()
                    .nextTime(nextTime)
                    .data(triggerData)
                    .schedule(triggerSchedule)
                    .build());
        } else {
            LOG.info("Disable scheduling of the optimize job");

            // Removes the recurring trigger so no further automatic runs are scheduled.
            jobTriggerService.delete(triggerId);
        }
    }

    /**
     * Lists progress for each trigger that belongs to the retrieval, deletion or optimize
     * definition; the definitions are found or created here so that their ids are known. Given a
     * stream id, only triggers whose stored data has a matching stream_id field are kept.
     */
    public List<DataWarehouseJobProgress> getProgress(@Nullable final String restrictToStreamId) {
        final JobDefinitionDto retrievalJobDefinition = getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        final JobDefinitionDto deletionJobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);
        final JobDefinitionDto optimizeJobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);

        DBQuery.Query query = DBQuery.or(
                DBQuery.is("job_definition_id", retrievalJobDefinition.id()),
                DBQuery.is("job_definition_id", deletionJobDefinition.id()),
                DBQuery.is("job_definition_id", optimizeJobDefinition.id()));

        if (Objects.nonNull(restrictToStreamId)) {
            query = DBQuery.and(query, DBQuery.is("data.stream_id", restrictToStreamId));
        }

        // Triggers without data are dropped, because the mapper calls data().get().
        return jobTriggerService.findByQuery(query).stream()
                .filter(trigger -> trigger.data().isPresent())
                .map(this::getDataWareHouseJobProgress)
                .toList();
    }

    /**
     * Picks the job type from the runtime class of the trigger data and fills a progress record.
     * The start time falls back to the next scheduled time when the trigger has not fired yet.
     * Data of any other class throws IllegalStateException.
     */
    private DataWarehouseJobProgress getDataWareHouseJobProgress(final JobTriggerDto trigger) {
        // Restore entries are named archiveName.streamId; for example, archive a and stream s give
        // "a.s".
        if (trigger.data().get() instanceof DataWarehouseRetrievalJob.Data data) {
            return new DataWarehouseJobProgress(
                    trigger.id(),
                    DataWarehouseJobProgress.JobType.RESTORE,
                    null,
                    List.of(data.archiveName() + "." + data.streamId()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true,
                    data.streamId());
        } else if (trigger.data().get() instanceof DataWarehouseDeletionJob.Data data) {
            // Deletion entries list their tables in shortened form and carry no stream id.
            return new DataWarehouseJobProgress(
                    trigger.id(),
                    DataWarehouseJobProgress.JobType.DELETE,
                    null,
                    getShortenedTableIdentifiers(data.tableIdentifiers()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true,
                    null);
        } else if (trigger.data().get() instanceof DataWarehouseOptimizeJob.Data data) {
            // Resolves the optimize target to title.streamId through the catalog, or to
            // unknown-stream when the catalog has no entry. The name is used only when a stream id
            // exists; the automatic run has none and gets an empty list.
            final String streamName = data.streamId()
                    .flatMap(catalogService::findByStreamId)
                    .map(entry -> StringUtils.f("%s.%s", entry.lastKnownStreamTitle(), entry.streamId()))
                    .orElse("unknown-stream");

            // Optimize data has no time range, so both bounds are set to the current time. The
            // flag passed as !isScheduled is true for manual runs and false for the automatic one.
            return new DataWarehouseJobProgress(
                    trigger.id(),
                    DataWarehouseJobProgress.JobType.OPTIMIZE,
                    data.action().toString(),
                    data.streamId().isPresent() ? List.of(streamName) : List.of(),
                    Instant.now(),
                    Instant.now(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    !data.isScheduled(),
                    null);
        }

        throw new IllegalStateException("Data Warehouse job with wrong definition found");
    }

    /**
     * Builds a time-stamped name from the archive name and the current epoch milliseconds and
     * passes it to IndexTools with the archive index set. For example, archive x at 1000 ms gives
     * data-warehouse-x_1000. Throws IllegalStateException when no archive index set exists.
     */
    public String getRestoredIndexName(final String archiveName) {
        return indexTools.restoredIndexName("data-warehouse-" + archiveName + "_" + Instant.now().toEpochMilli(), getArchiveIndexSet());
    }

    /**
     * Cancels the trigger only when its data type is one of the three Data Warehouse job types, so
     * other triggers are left alone. The id must be a valid ObjectId hex string, else the ObjectId
     * constructor throws IllegalArgumentException.
     */
    public Optional<JobTriggerDto> cancelJob(final String jobTriggerId) {
        DBQuery.Query query = DBQuery.and(
                DBQuery.is("_id", new ObjectId(jobTriggerId)),
                DBQuery.or(
                        DBQuery.is("data.type", DataWarehouseRetrievalJob.TYPE_NAME),
                        DBQuery.is("data.type", DataWarehouseDeletionJob.TYPE_NAME),
                        DBQuery.is("data.type", DataWarehouseOptimizeJob.TYPE_NAME)));

        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Deletes the indices of one restore operation of a stream's archive and drops that operation
     * from the catalog. Throws IllegalArgumentException when the stream has no catalog entry.
     */
    public void deleteRestoredArchive(final String streamId, final String restoredOperationId) {
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);

        optionalCatalogEntry.ifPresentOrElse(catalogEntry ->
                        deleteRestoredIndices(catalogEntry, restoredOperationId),
                () -> {
                    throw new IllegalArgumentException("No existing archive found for stream id: " + streamId);
                });
    }

    /**
     * Finds the restore operation by id in the entry's history, deletes each of its indices that
     * still exists, and then removes the operation from the catalog entry. An unknown operation id
     * throws IllegalArgumentException.
     */
    private void deleteRestoredIndices(final CatalogEntry catalogEntry, final String restoredOperationId){
        final Optional<CatalogEntry.RestoreOperation> restoreOperation = catalogEntry.restoreHistory().stream().filter(rh -> rh.id().equals(restoredOperationId)).findFirst();

        restoreOperation.ifPresentOrElse(operation -> {
                    operation.restoreIndices().forEach(index -> {
                        // The existence check lets an index that is already gone pass without
                        // error, so a partly cleaned operation can be run again.
                        if (indices.exists(index.indexName())) {
                            indices.delete(index.indexName());
                        }
                    });

                    catalogService.removeRestoreOperation(catalogEntry.streamId(), operation);
                },
                () -> {
                    throw new IllegalArgumentException("No restore operation found with ID: " + restoredOperationId);
                }
        );
    }
}
