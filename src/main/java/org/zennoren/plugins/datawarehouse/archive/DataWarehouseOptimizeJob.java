/*
 * Scheduler job that compacts and prunes archive tables, with its action enum, Config and trigger
 * Data. execute takes either the one table of the stream in the data or every table the active
 * catalog lists. For each table it rewrites small data files and/or expires snapshots as the
 * action says, and reports a percentage after each. A completed run resolves the optimization
 * warning. A failure of any table raises the warning with its message, and the rest of the tables
 * are left unprocessed.
 */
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

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.ExpireSnapshots;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.util.StructLikeMap;
import org.zennoren.plugins.datawarehouse.DataWarehouseNotificationService;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriterFactory;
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

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Scheduler job that optimizes the tables of one stream, or of all streams: rewrites small data
 * files toward the target size and expires old snapshots.
 */
public class DataWarehouseOptimizeJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeJob.class);
    /**
     * Jackson type name of Config and Data, forced as their type by both builders.
     */
    public static final String TYPE_NAME = "data-warehouse-optimize-v1";

    /**
     * Fixed definition id and an empty Config, registered once with the scheduler.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66cf617e78917f2a1d97ee70")
            .title("Data Warehouse Optimize Job")
            .description("Built-in job definition for data warehouse optimizations.")
            .config(Config.builder().build())
            .build();

    /**
     * ALL does both steps. REWRITE_DATA_FILES skips expiry and EXPIRE_SNAPSHOTS skips rewriting,
     * through the two checks in execute.
     */
    public enum Action {
        ALL, REWRITE_DATA_FILES, EXPIRE_SNAPSHOTS;

        /**
         * Case-insensitive; an unknown action throws IllegalArgumentException.
         */
        public static Action fromString(String action) {
            try {
                // Example: " rewrite_data_files " becomes REWRITE_DATA_FILES. Locale.ROOT keeps
                // the upper-casing independent of the default locale. A null action causes a
                // NullPointerException that is caught and turned into the same
                // IllegalArgumentException.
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

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseNotificationService notificationService;

    @Inject
    public DataWarehouseOptimizeJob(@Assisted JobDefinitionDto jobDefinition,
                                    DataWarehouseRuntimeService dataWarehouseRuntimeService,
                                    DataWarehouseNotificationService notificationService) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.notificationService = notificationService;
    }

    /**
     * A failure raises the optimization warning, a good run resolves it. A failed automatic run
     * keeps its interval.
     */
    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();
        // Missing trigger data throws before the try, so it raises no optimization warning.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));
        try {
            // Throwing inside the try makes a missing catalog a failed run, with a warning.
            final IcebergCatalog catalog = dataWarehouseRuntimeService.activeCatalog()
                    .orElseThrow(() -> new IllegalStateException("No active Data Warehouse catalog"));
            // With a stream id, only that stream's derived table identifier is used, and the
            // catalog is not listed.
            final List<TableIdentifier> tables = data.streamId().map(streamId -> List.of(IcebergCatalog.streamsTableIdentifier(streamId)))
                    .orElseGet(catalog::listTables);
            // Tables run in order. Commits made for earlier tables remain when a later one throws.
            for (int i = 0; i < tables.size(); i++) {
                final Table table = catalog.loadTable(tables.get(i));
                if (data.action() != Action.EXPIRE_SNAPSHOTS) {
                    rewriteDataFiles(table, data.targetFileSizeBytes());
                }
                if (data.action() != Action.REWRITE_DATA_FILES) {
                    expireSnapshots(table, data.retainLastNumSnapshots(), data.expireSnapshotsOlderThan());
                }
                // Example: four tables report 25, 50, 75 and 100. An empty table list skips the
                // loop and still resolves the warning.
                ctx.updateProgress((i + 1) * 100 / tables.size());
            }
            notificationService.resolveOptimizationWarning();
            return JobTriggerUpdate.withoutNextTime();
        } catch (Exception e) {
            LOG.warn("Data Warehouse optimize {} failed", data.action(), e);
            notificationService.optimizationWarning(f("Optimize action %s of %s failed: %s", data.action(),
                    data.streamId().orElse("all streams"), e.getMessage()));
            // Only a manual run ends in ERROR status. A scheduled run returns the same update as a
            // successful one.
            return data.isScheduled() ? JobTriggerUpdate.withoutNextTime() : JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
    }

    /**
     * Rewrites the data files below the target size of each partition holding more than one.
     */
    private static void rewriteDataFiles(Table table, @Nullable Long targetFileSizeBytes) throws IOException {
        // With no size given, the table's own target size from the writer factory is used.
        final long targetSize = targetFileSizeBytes != null ? targetFileSizeBytes : IcebergWriterFactory.targetFileSize(table);
        // Taken before planning. A table without snapshots plans no files, so it never reaches the
        // commit that reads this snapshot's id.
        final Snapshot scanned = table.currentSnapshot();
        // StructLikeMap groups files by partition value, because partition structs lack
        // value-based equality. An unpartitioned table has a single key.
        final Map<StructLike, Set<DataFile>> smallFiles = StructLikeMap.create(table.spec().partitionType());
        try (CloseableIterable<FileScanTask> tasks = table.newScan().planFiles()) {
            for (FileScanTask task : tasks) {
                // Only files strictly below the target count as small. Example with a 128 MiB
                // target: a 10 MiB and a 20 MiB file in one partition are grouped together, and a
                // 128 MiB file is left out.
                if (task.file().fileSizeInBytes() < targetSize) {
                    smallFiles.computeIfAbsent(task.file().partition(), partition -> new HashSet<>()).add(task.file());
                }
            }
        }
        final Set<DataFile> rewritten = new HashSet<>();
        // Partitions with a single small file are skipped, since rewriting one file alone would
        // not reduce the file count.
        smallFiles.values().stream().filter(files -> files.size() > 1).forEach(rewritten::addAll);
        if (!rewritten.isEmpty()) {
            // row -> true keeps every row. Only the file layout changes.
            final List<DataFile> written = IcebergWriterFactory.rewriteRows(table, rewritten, row -> true, targetSize);
            // validateFromSnapshot makes the commit check changes committed after the scanned
            // snapshot and fail on a conflict, instead of swapping files that a concurrent commit
            // already changed.
            table.newRewrite().validateFromSnapshot(scanned.snapshotId()).rewriteFiles(rewritten, Set.copyOf(written)).commit();
            LOG.info("Rewrote {} data files of table {} into {}", rewritten.size(), table.name(), written.size());
        }
    }

    /**
     * Unset values leave the table's own snapshot age and count in force.
     */
    private static void expireSnapshots(Table table, @Nullable Integer retainLast, @Nullable Duration olderThan) {
        final ExpireSnapshots expireSnapshots = table.expireSnapshots();
        if (olderThan != null) {
            // The cutoff is now minus the duration. Example: 7 days expires snapshots older than a
            // week.
            expireSnapshots.expireOlderThan(System.currentTimeMillis() - olderThan.toMillis());
        }
        if (retainLast != null) {
            // The newest retainLast snapshots are kept even when they are older than the cutoff.
            expireSnapshots.retainLast(retainLast);
        }
        expireSnapshots.commit();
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
                // Presets TYPE_NAME, which build sets again before the generated autoBuild.
                return new AutoValue_DataWarehouseOptimizeJob_Config.Builder().type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                // Forces the type so a deserialized Config always carries TYPE_NAME.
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

        /**
         * The builder takes a plain String, and AutoValue leaves the Optional empty when it is
         * never set. NON_ABSENT drops an empty stream id, and null fields, from the JSON.
         */
        @JsonProperty("stream_id")
        public abstract Optional<String> streamId();

        /**
         * Decides how a failed run ends in execute.
         */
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
                // Presets TYPE_NAME, and build sets it again before autoBuild.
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
                // Forces the type so stored trigger data always carries TYPE_NAME.
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
