/*
 * Restores archived records from an Iceberg data warehouse table into a newly created search
 * index, either on one thread or with parallel record conversion and a bounded number of
 * concurrent bulk requests. retrieveArchive picks the path from configuration. Both paths read
 * filtered records through a DataWarehouseReader, turn them into indexables and send them in
 * batches to the message bulk indexer. They then write a restore operation to the catalog and
 * queue index range recalculation. Restore indices created by an instance are kept in a shared
 * map, which feeds both the catalog entry and the range recalculation.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.datawarehouse.CatalogEntry.RestoreIndex;
import org.zennoren.plugins.datawarehouse.CatalogEntry.RestoreOperation;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.primitives.Ints.saturatedCast;
import static java.util.stream.StreamSupport.stream;
import static org.graylog2.indexer.indices.Indices.checkIfHealthy;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Handles archive retrieval from the data warehouse. It supports creating dedicated indices for the archived data.
 */
public class DataWarehouseRetrievalOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetrievalOperation.class);
    private final Indices indices;
    private final Messages messages;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    /**
     * A new reader is created per retrieval, bound to the catalog passed in by the caller.
     */
    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final SystemJobManager systemJobManager;
    /**
     * Caches restore indices by name so each target index is created and health-checked once per
     * instance; it is a plain HashMap that is never cleared, so every name ever added is later
     * listed in catalog history and recalculated.
     */
    private final Map<String, ArchiveIndexSetWrapper> restoreIndexMap;
    private final DataWarehouseCatalogService catalogService;
    /**
     * Read once at construction, so later changes in the backend service configuration do not
     * reach an existing instance.
     */
    private final DataWarehouseConfig config;

    @Inject
    public DataWarehouseRetrievalOperation(final Indices indices,
                                           final Messages messages,
                                           final DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                           final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                                           final SystemJobManager systemJobManager,
                                           final ArchiveIndexSetProvider archiveIndexSetProvider,
                                           final DataWarehouseCatalogService catalogService,
                                           final DataWarehouseBackendService backendService) {
        this.indices = indices;
        this.messages = messages;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.catalogService = catalogService;
        this.restoreIndexMap = new HashMap<>();

        this.config = backendService.getConfig();
    }

    public Result retrieveArchive(final IcebergCatalog catalog,
                                  final String archiveName,
                                  final TableIdentifier tableIdentifier,
                                  final String streamId,
                                  final DataWarehouseFilter dataWarehouseFilter,
                                  final Consumer<Integer> progressCallback,
                                  final JobExecutionContext ctx) throws IOException {
        // The configured batch size is clamped into int range by saturatedCast rather than
        // wrapping on overflow.
        final int batchSize = saturatedCast(config.retrievalBulkBatchSize());
        final Instant from = dataWarehouseFilter.from();
        final Instant to = dataWarehouseFilter.to();
        // Parallel mode is decided per call from configuration, so the same instance can run
        // either path.
        if (config.parallelRetrievalEnabled()) {
            LOG.info("Starting parallel retrieval of archive <{}/{}> from {} to {} with batch size {}, and {} max in-flight bulk request(s)",
                    archiveName,
                    streamId,
                    from.atZone(ZoneOffset.UTC),
                    to.atZone(ZoneOffset.UTC),
                    batchSize,
                    config.retrievalInflightRequests());
            return doRetrieveArchiveParallel(catalog, archiveName, tableIdentifier, streamId, dataWarehouseFilter, batchSize, progressCallback, ctx);
        } else {
            LOG.info("Starting retrieval of archive <{}/{}> from {} to {} with batch size {}",
                    archiveName,
                    streamId,
                    from.atZone(ZoneOffset.UTC),
                    to.atZone(ZoneOffset.UTC),
                    batchSize);

            return doRetrieveArchive(catalog, archiveName, tableIdentifier, streamId, dataWarehouseFilter, batchSize, progressCallback, ctx);
        }
    }

    private Result doRetrieveArchive(final IcebergCatalog catalog,
                                     final String archiveName,
                                     final TableIdentifier tableIdentifier,
                                     final String streamId,
                                     final DataWarehouseFilter dataWarehouseFilter,
                                     final int restoreBatchSize,
                                     final Consumer<Integer> progressCallback,
                                     final JobExecutionContext ctx) throws IOException {
        final Stopwatch sw = Stopwatch.createStarted();
        final DataWarehouseReader dataWareHouseReader = dataWarehouseReaderFactory.create(catalog);

        // Both checks run before any index is created or record read, so a missing index set or
        // table fails without side effects.
        final IndexSet archiveIndexSet = archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive retrieval."));
        if (!dataWareHouseReader.hasTable(tableIdentifier)) {
            throw new IllegalArgumentException(f("Table <%s> doesn't exist.", tableIdentifier));
        }

        // One timestamp per run names the restore index and stamps the catalog entry, so every
        // record of this run lands in the same index.
        final Instant restoredAt = Instant.now();
        // The row estimate is used only to turn the running record count into a progress
        // percentage.
        final var estimatedRowCount = dataWareHouseReader.estimateTimeRange(archiveName, tableIdentifier, dataWarehouseFilter.icebergFilter()).rowCount();
        try (final CloseableIterable<Record> records = dataWareHouseReader.readArchive(tableIdentifier, dataWarehouseFilter)) {
            // Counts failed documents reported by the bulk indexer; the retrieved count reported
            // later is records read minus these failures.
            final AtomicLong indexFailures = new AtomicLong(0);
            List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

            long recordCount = 0;
            long filteredCount = 0;

            for (final Record record : records) {
                // restoredAt never changes within the loop, so this name is identical for every
                // record; after the first record ensureRestoreIndex returns the cached wrapper.
                // With no records at all, no index is created.
                final String targetIndexName = restoreIndexName(streamId, restoredAt);
                final ArchiveIndexSetWrapper recordRestoreIndexSet = ensureRestoreIndex(archiveIndexSet, targetIndexName);

                indexingRequests.add(IndexingRequest.create(recordRestoreIndexSet, dataWareHouseReader.toIndexable(record)));
                recordCount++;

                if (indexingRequests.size() >= restoreBatchSize) {
                    // Cancellation is only checked when a full batch is ready. That batch,
                    // including the current record, is not indexed nor counted before returning.
                    if (ctx.isCancelled()) {
                        // The pending batch is dropped, so its size is taken back off the count.
                        // Example with batch size 500: records 1–1000 were indexed in two batches;
                        // at record 1500 cancellation is seen and the count goes from 1500 to
                        // 1000.
                        recordCount -= indexingRequests.size();
                        // Ranges are recalculated for indices already written to, so the partially
                        // filled index is made read-only and searchable before returning.
                        recalculateIndexRanges();
                        updateCatalogRestoreHistory(streamId,
                                archiveIndexSet,
                                dataWarehouseFilter.from(),
                                dataWarehouseFilter.to(),
                                restoredAt,
                                recordCount - indexFailures.get(),
                                indexFailures.get(),
                                true);
                        return new Result(Result.Status.PARTIAL, restoredAt, recordCount - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
                    }
                    bulkIndex(indexingRequests, indexFailures);
                    // Progress is records read times 100 over the estimate, with the estimate
                    // raised to at least 1 to avoid division by zero; 1000 records of an estimated
                    // 4000 gives 25.
                    progressCallback.accept(saturatedCast(recordCount * 100 / Math.max(estimatedRowCount, 1)));
                    // The list is reused across batches, which works here because bulkIndex runs
                    // synchronously on this thread.
                    indexingRequests.clear();
                }
            }

            // process remaining messages
            if (!indexingRequests.isEmpty()) {
                bulkIndex(indexingRequests, indexFailures);
            }

            // Catalog history is written only when at least one record was read; an empty read
            // leaves no restore operation behind.
            if (recordCount > 0) {
                updateCatalogRestoreHistory(streamId,
                        archiveIndexSet,
                        dataWarehouseFilter.from(),
                        dataWarehouseFilter.to(),
                        restoredAt,
                        recordCount - indexFailures.get(),
                        indexFailures.get(),
                        false);
            }

            // Runs even when nothing was read, in which case it only touches indices already in
            // the map.
            recalculateIndexRanges();
            progressCallback.accept(100);
            // Result.create marks the outcome PARTIAL when any index failure was counted,
            // otherwise COMPLETE.
            return Result.create(restoredAt, recordCount - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
        }
    }

    private Result doRetrieveArchiveParallel(final IcebergCatalog catalog,
                                             final String archiveName,
                                             final TableIdentifier tableIdentifier,
                                             final String streamId,
                                             final DataWarehouseFilter dataWarehouseFilter,
                                             final int restoreBatchSize,
                                             final Consumer<Integer> progressCallback,
                                             final JobExecutionContext ctx) throws IOException {
        final Stopwatch sw = Stopwatch.createStarted();
        final DataWarehouseReader dataWareHouseReader = dataWarehouseReaderFactory.create(catalog);

        final IndexSet archiveIndexSet = archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive retrieval."));
        if (!dataWareHouseReader.hasTable(tableIdentifier)) {
            throw new IllegalArgumentException(f("Table <%s> doesn't exist.", tableIdentifier));
        }

        // The in-flight limit sizes the semaphore below, so it must be at least one permit or no
        // batch could ever be submitted.
        final int inflightRequests = saturatedCast(config.retrievalInflightRequests());
        if (inflightRequests < 1) {
            throw new IllegalArgumentException("Max inflight bulk request size must be greater than zero.");
        }

        LOG.debug("Running parallel restore with up to {} inflight requests, batches up to {} messages", inflightRequests, restoreBatchSize);

        final Instant restoredAt = Instant.now();
        final var estimatedRowCount = dataWareHouseReader.estimateTimeRange(archiveName, tableIdentifier, dataWarehouseFilter.icebergFilter()).rowCount();

        // Unlike the sequential path, the restore index is created before any record is read, so
        // it exists even when the filter matches nothing.
        final String targetIndexName = restoreIndexName(streamId, restoredAt);
        final ArchiveIndexSetWrapper recordRestoreIndexSet = ensureRestoreIndex(archiveIndexSet, targetIndexName);
        // for dispatching bulk request index tasks
        final ExecutorService bulkExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("dwh-retrieval-%d")
                .build());
        // for parallel conversion of the records into Message indexables
        final ForkJoinPool forkJoinPool = getForkJoinPool();

        // The finally block tied to this try shuts down both pools on every exit, including
        // exceptions and the cancellation return.
        try (final CloseableIterable<Record> records = dataWareHouseReader.readArchive(tableIdentifier, dataWarehouseFilter)) {
            final AtomicLong indexFailures = new AtomicLong(0);
            final Semaphore indexingConcurrency = new Semaphore(inflightRequests);
            // Incremented only by bulk tasks after their request returns, so it counts records
            // whose batch finished, not records read.
            final var recordCount = new AtomicLong();
            // Holds the first runtime exception from any bulk task; later ones are discarded by
            // compareAndSet.
            final AtomicReference<RuntimeException> bulkTaskFailure = new AtomicReference<>();
            long filteredCount = 0;

            // Iterables.partition lazily yields consecutive lists of up to restoreBatchSize
            // records; only the last may be shorter.
            for (final List<Record> batch : Iterables.partition(records, restoreBatchSize)) {
                // A fresh list per batch is needed because it is handed to an asynchronous bulk
                // task and must not be reused or cleared while that task runs.
                final List<IndexingRequest> indexingRequests = new ArrayList<>(restoreBatchSize);

                // prepare conversion
                LOG.debug("Processing batch of {} records using fork-join pool", batch.size());
                // fork-join pool to convert this batch of records, waiting for the result
                forkJoinPool.submit(new ConvertRecordsTask(dataWareHouseReader, batch)).join().forEach(indexable -> {
                    // List.forEach runs on the retrieving thread after join returns, so the
                    // non-thread-safe request list is filled by one thread only.
                    LOG.trace("Adding indexable {} to bulk request", indexable);
                    indexingRequests.add(IndexingRequest.create(recordRestoreIndexSet, indexable));
                });

                // Cancellation is checked once per converted batch, before submitting it; that
                // batch is never indexed and the counts cover only bulk tasks that had finished.
                if (ctx.isCancelled()) {
                    recalculateIndexRanges();
                    updateCatalogRestoreHistory(streamId,
                            archiveIndexSet,
                            dataWarehouseFilter.from(),
                            dataWarehouseFilter.to(),
                            restoredAt,
                            recordCount.get() - indexFailures.get(),
                            indexFailures.get(),
                            true);
                    return new Result(Result.Status.PARTIAL, restoredAt, recordCount.get() - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
                }

                LOG.debug("Bulk indexing {} documents", indexingRequests.size());
                // a semaphore limits the number of bulk index requests in flight
                try {
                    // this waits until we can acquire a semaphore, then runs a bulk index operation
                    final Stopwatch bulkLatency = Stopwatch.createStarted();
                    // Blocks while all permits are held by running bulk tasks. Example with three
                    // in-flight requests: the fourth batch waits here until one of the first three
                    // tasks releases its permit.
                    indexingConcurrency.acquire();
                    LOG.debug("Bulk index task finished, waited {} to submit another one", bulkLatency.stop().elapsed());
                    bulkExecutor.execute(() -> {
                        try {
                            bulkIndex(indexingRequests, indexFailures);
                            // The count is advanced by this batch's size and the percentage
                            // computed in one step, so concurrent tasks each report a value based
                            // on their own update.
                            progressCallback.accept(saturatedCast(recordCount.addAndGet(indexingRequests.size()) * 100 / Math.max(estimatedRowCount, 1)));
                        } catch (RuntimeException e) {
                            // Thrown by the retrieving thread after the final wait, as in the sequential path.
                            bulkTaskFailure.compareAndSet(null, e);
                        } finally {
                            // Releasing in finally returns the permit even when bulk indexing
                            // throws, which the final wait below depends on to finish.
                            indexingConcurrency.release();
                        }
                    });
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before rethrowing so callers further up can
                    // still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }

            // wait for all remaining bulk request to finish before continuing
            final Stopwatch bulkLatency = Stopwatch.createStarted();
            try {
                // Taking back all permits at once can succeed only after every submitted bulk task
                // has released its permit, so this is the point where all batches are known to be
                // done.
                indexingConcurrency.acquire(inflightRequests);
            } catch (InterruptedException e) {
                // Tasks may still run, so neither history nor index ranges are written.
                LOG.debug("Interrupted while waiting for remaining bulk index operations to return.");
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            LOG.debug("All bulk index task finished, waited {} for final requests", bulkLatency.stop().elapsed());
            // A stored bulk failure is rethrown only after all tasks finish, and before history
            // and index ranges are written.
            if (bulkTaskFailure.get() != null) {
                throw bulkTaskFailure.get();
            }

            if (recordCount.get() > 0) {
                updateCatalogRestoreHistory(streamId,
                        archiveIndexSet,
                        dataWarehouseFilter.from(),
                        dataWarehouseFilter.to(),
                        restoredAt,
                        recordCount.get() - indexFailures.get(),
                        indexFailures.get(),
                        false);
            }

            // Runs after the final wait, so every submitted batch has been indexed before the
            // indices are made read-only and refreshed.
            recalculateIndexRanges();
            progressCallback.accept(100);
            return Result.create(restoredAt, recordCount.get() - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
        } finally {
            // sign-off: no new jobs, but drain everything else
            forkJoinPool.shutdown();
            // Shutting down the common pool has no effect, so only a dedicated fork-join pool is
            // stopped; the executor still runs tasks already queued.
            bulkExecutor.shutdown();
        }
    }

    /**
     * Chooses the pool that converts records: with parallel retrieval enabled and a positive
     * configured thread count it creates a dedicated pool of that size, and in every other case it
     * returns the shared common pool. The thread count is clamped into int range by saturatedCast.
     */
    private ForkJoinPool getForkJoinPool() {
        if (config.parallelRetrievalEnabled()) {
            if (config.retrievalConvertThreads() <= 0) {
                LOG.debug("Using common fork-join pool.");
                return ForkJoinPool.commonPool();
            } else {
                LOG.debug("Using dedicated fork-join pool with {} threads.", config.retrievalConvertThreads());
                return new ForkJoinPool(Ints.saturatedCast(config.retrievalConvertThreads()));
            }
        } else {
            LOG.debug("Parallel retrieval disabled.");
            return ForkJoinPool.commonPool();
        }
    }

    /**
     * Converts a list of records into indexables as a fork-join task. A list larger than the
     * configured conversion batch size is split into chunks of at most that size, each converted
     * by its own subtask. Because every chunk is within the limit, subtasks convert directly and
     * the split is one level deep. Example with conversion size 250: 1000 records become four
     * subtasks of 250. invokeAll runs the subtasks and their lists are joined in partition order,
     * so the output keeps the input record order. Iterables.partition rejects a non-positive size,
     * so splitting needs a positive conversion batch size.
     */
    private class ConvertRecordsTask extends RecursiveTask<List<Indexable>> {
        private final DataWarehouseReader dataWareHouseReader;
        private final List<Record> batch;

        public ConvertRecordsTask(DataWarehouseReader dataWareHouseReader, List<Record> batch) {
            this.dataWareHouseReader = dataWareHouseReader;
            this.batch = batch;
        }

        @Override
        protected List<Indexable> compute() {
            if (batch.size() > config.retrievalConvertBatchSize()) {
                // further decompose this task into smaller subtasks
                final List<ConvertRecordsTask> tasks = stream(Iterables.partition(batch, saturatedCast(config.retrievalConvertBatchSize())).spliterator(), false)
                        .map(records -> new ConvertRecordsTask(dataWareHouseReader, records))
                        .toList();
                LOG.trace("Forking {} tasks to convert records", tasks.size());
                return invokeAll(tasks).stream()
                        .map(ForkJoinTask::join)
                        .flatMap(List::stream)
                        .toList();
            } else {
                LOG.trace("Task decomposed to {} records, converting to indexable", batch.size());
                return convert();
            }
        }

        /**
         * An IOException from conversion is wrapped as unchecked so it can leave the stream
         * lambda; join rethrows it on the retrieving thread and ends the retrieval.
         */
        private List<Indexable> convert() {
            return batch.stream().map(record -> {
                try {
                    LOG.trace("Converting record {}", record);
                    return dataWareHouseReader.toIndexable(record);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).toList();
        }
    }

    /**
     * Builds and stores one restore operation for the stream, listing every index name held in the
     * instance's restore map paired with the archive index set id, together with the time range,
     * restore time and document counts.
     */
    private void updateCatalogRestoreHistory(final String streamId,
                                             final IndexSet archiveIndexSet,
                                             final Instant from,
                                             final Instant to,
                                             final Instant restoredAt,
                                             final long restoredDocuments,
                                             final long indexFailures,
                                             final boolean partiallyRestored) {
        final List<RestoreIndex> restoredIndices = restoreIndexMap.keySet().stream()
                .map(idx -> new RestoreIndex(archiveIndexSet.getConfig().id(), idx))
                .toList();
        // Each call gets a new ObjectId hex string as its operation id, so repeated calls never
        // share an id.
        final RestoreOperation restoreOperation = new RestoreOperation(ObjectId.get().toHexString(),
                restoredIndices,
                from,
                to,
                restoredAt,
                restoredDocuments,
                indexFailures,
                partiallyRestored);
        catalogService.addRestoreOperation(streamId, restoreOperation);
    }

    /**
     * Builds the restore index name from the stream id and the restore time in epoch milliseconds;
     * stream "abc" at 1234 ms gives "restored-archive-data-warehouse-abc_1234". Two runs for the
     * same stream in the same millisecond would produce the same name.
     */
    public static String restoreIndexName(final String streamId, final Instant restoreTime) {
        return "restored-archive-data-warehouse-%s_%s".formatted(streamId, restoreTime.toEpochMilli());
    }

    /**
     * Creates the target index unless it is already known and adds it to internal map of restore indices.
     * Fails if an unknown index with that name already exists.
     *
     * @return the restore index for the DWH stream.
     */
    private ArchiveIndexSetWrapper ensureRestoreIndex(final IndexSet archiveIndexSet, final String targetIndexName) throws IOException {
        ArchiveIndexSetWrapper restoreIndexSet = restoreIndexMap.get(targetIndexName);
        if (restoreIndexSet != null) {
            return restoreIndexSet;
        }

        // The wrapper is built first because index creation takes it as the index settings source.
        restoreIndexSet = new ArchiveIndexSetWrapper(archiveIndexSet, targetIndexName);
        // An existing index not found in the map is refused rather than reused, so restored data
        // never mixes into an index this instance did not create.
        if (indices.exists(targetIndexName)) {
            throw new IllegalArgumentException(f("Index <%s> already exists.", targetIndexName));
        } else {
            if (!indices.create(targetIndexName, restoreIndexSet)) {
                throw new IOException(f("Couldn't create index <%s>", targetIndexName));
            }
        }
        // Waits for the new index to recover and fails with an IOException if it does not become
        // healthy; the index is then left out of the map.
        checkIfHealthy(indices.waitForRecovery(targetIndexName),
                status -> new IOException(f("Timed out waiting for index <%s> to be healthy!", targetIndexName)));
        // Marking the index as reopened is done only when it is not already marked.
        if (!indices.isReopened(targetIndexName)) {
            indices.markIndexReopened(targetIndexName);
        }

        // The map entry is added only after creation and the health check succeed, so a failed
        // index is never cached or recalculated.
        restoreIndexMap.put(targetIndexName, restoreIndexSet);
        return restoreIndexSet;
    }

    /**
     * Applied to every name in the instance map, including indices from earlier retrievals on the
     * same instance.
     */
    private void recalculateIndexRanges() {
        restoreIndexMap.keySet().forEach(this::recalculateIndexRange);
    }

    /**
     * The index is made read-only and refreshed so written documents are searchable before a range
     * job is queued. A concurrency rejection from the job manager is only logged, leaving the
     * range uncalculated without failing the retrieval.
     */
    private void recalculateIndexRange(final String targetIndexName) {
        indices.setReadOnly(targetIndexName);
        indices.refresh(targetIndexName);
        try {
            this.systemJobManager.submit(singleIndexRangeJobFactory.create(Set.of(), targetIndexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.warn("Unable to trigger index range calculation for index: {}", targetIndexName, e);
        }
    }

    /**
     * Adds the number of per-document errors from one bulk request to the shared counter;
     * AtomicLong lets concurrent bulk tasks update it safely.
     */
    private void bulkIndex(final List<IndexingRequest> indexingRequests, final AtomicLong indexFailures) {
        indexFailures.addAndGet(messages.bulkIndexRequests(indexingRequests, false).errors().size());
    }

    /**
     * retrievedDocuments is records counted minus index failures, and indexFailures is the failure
     * count from the bulk indexer.
     */
    public record Result(Status status, Instant restoredAt, long retrievedDocuments, long filteredDocuments,
                         long indexFailures, Duration duration) {
        /**
         * Used for finished runs; cancelled runs construct a PARTIAL result directly. Example:
         * 1000 records with 3 failures gives PARTIAL with 997 retrieved documents, while 0
         * failures gives COMPLETE.
         */
        public static Result create(final Instant restoredAt, long restoredDocuments, long filteredDocuments,
                                    long indexFailures, Duration duration) {
            return new Result(indexFailures > 0 ? Status.PARTIAL : Status.COMPLETE, restoredAt, restoredDocuments, filteredDocuments, indexFailures, duration);
        }

        public enum Status {
            COMPLETE,
            PARTIAL,
        }
    }
}
