/*
 * Answers a preview query for one stream by planning an Iceberg scan of that stream's table with a
 * filter built from the request, and then reading the planned files one at a time in the order set
 * by the file-task comparator. Each file's records are checked again against the same filter,
 * mapped to rows and cut to the limit. Those rows are then combined with the rows gathered so far
 * through pageMerger, using the row comparator and the limit. Reading ends early with TIMEOUT and
 * the rows gathered so far once the UTC deadline passes, or with ERROR on an IOException. It also
 * stops once the limit is filled and the next task sorts after the last one opened. ExecutionStats
 * is shared across the loop and counts opened files and evaluated records.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.google.common.collect.Streams;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergReaderFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.executionstats.ExecutionStats;
import org.zennoren.plugins.datawarehouse.iceberg.query.fields.IcebergRecordToRowMapper;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataWarehouseQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.DataWarehousePreviewFilterExpressionCreator;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.FileScanTaskUtils;
import org.zennoren.plugins.datawarehouse.iceberg.query.utils.PageMerger;
import org.graylog2.database.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for fetching and reading data from Iceberg files and converting it to DataWarehouseQueryResult.
 *
 */
@Singleton
public class DataWarehouseNativeIcebergTableScanQueryService implements DataWarehouseQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseNativeIcebergTableScanQueryService.class);
    private static final String DATA_WAREHOUSE_READ_ERR_MSG = "Error reading data from Data Warehouse";

    private final DataWarehouseStreamTableProvider streamTableProvider;
    private final IcebergRecordToRowMapper recordToRowMapper;
    private final DataWarehousePreviewFilterExpressionCreator filterExpressionCreator;
    private final FileScanTaskUtils fileScanTaskUtils;
    private final PageMerger pageMerger;
    private final Duration timeout;

    @Inject
    public DataWarehouseNativeIcebergTableScanQueryService(DataWarehouseStreamTableProvider streamTableProvider,
                                                           IcebergRecordToRowMapper recordToRowMapper,
                                                           FileScanTaskUtils fileScanTaskUtils,
                                                           DataWarehousePreviewFilterExpressionCreator filterExpressionCreator,
                                                           PageMerger pageMerger,
                                                           @Named("data_warehouse_preview_query_timeout") Duration timeout) {
        this.streamTableProvider = streamTableProvider;
        this.recordToRowMapper = recordToRowMapper;
        this.fileScanTaskUtils = fileScanTaskUtils;
        this.filterExpressionCreator = filterExpressionCreator;
        this.pageMerger = pageMerger;
        this.timeout = timeout;
    }

    /**
     * Compares the current UTC time with the deadline, so only a strictly later moment counts as
     * exceeded, and logs a warning on every call that returns true.
     */
    static boolean timeoutExceeded(LocalDateTime timeoutAt) {
        if (LocalDateTime.now(ZoneId.of("UTC")).isAfter(timeoutAt)) {
            LOG.warn("Query took too long: DataWarehouse Preview timeout exceeded.");
            return true;
        }
        return false;
    }

    @Override
    @WithSpan
    public DataWarehouseQueryResult query(DataWarehouseQueryRequest request) throws NotFoundException {
        LocalDateTime start = LocalDateTime.now(ZoneId.of("UTC"));
        // request.timeout() is read as seconds, so a value of 30 gives a deadline 30 seconds after
        // start; when it is null, the injected Duration is used instead.
        LocalDateTime timeoutAt = request.timeout() != null ? start.plusSeconds(request.timeout()) : start.plus(timeout);

        // A NotFoundException from the table lookup is not caught here, so it leaves query instead
        // of becoming an ERROR result.
        Table icebergTableForStream = streamTableProvider.getTableFor(request.streamId());
        final Expression filterExpression = filterExpressionCreator.prepareExpression(request);

        // planFiles uses the filter only to prune whole files, so a planned file can still hold
        // non-matching records, which is why icebergIterableToRows evaluates the filter again per
        // record.
        try (final CloseableIterable<FileScanTask> fileScanTasks = icebergTableForStream.newScan()
                .filter(filterExpression)
                .planFiles()) {
            final Comparator<FileScanTask> fileScanTaskComparator = fileScanTaskUtils.getFileScanTaskComparator();
            final Comparator<DataWarehouseRow> dataWarehouseRowComparator = fileScanTaskUtils.getRowComparator();
            // All planned tasks are loaded into a list so they can be sorted before any file is
            // read.
            final List<FileScanTask> sortedFileScanTasks = Streams.stream(fileScanTasks)
                    .sorted(fileScanTaskComparator)
                    .toList();

            List<DataWarehouseRow> rows = new ArrayList<>();
            FileScanTask previousScanTask = null;

            ExecutionStats executionStats = new ExecutionStats(sortedFileScanTasks.size());

            for (final FileScanTask currentScanTask : sortedFileScanTasks) {
                if (timeoutExceeded(timeoutAt)) {
                    return new DataWarehouseQueryResult(DataWarehouseQueryStatus.TIMEOUT, rows, executionStats);
                }

                // Stops only when the limit is already reached and the current task sorts strictly
                // after the last opened one. For example, with a limit of 100 and 100 rows after
                // file A, a next task B that compares greater than A ends the loop, but a B that
                // compares equal to A is still read and merged.
                if (rows.size() >= request.limit() &&
                        previousScanTask != null &&
                        fileScanTaskComparator.compare(currentScanTask, previousScanTask) > 0) {
                    break;
                }

                try (final CloseableIterable<GenericRecord> records = IcebergReaderFactory.openIcebergFile(icebergTableForStream,
                        currentScanTask.schema(), currentScanTask)) {
                    // previousScanTask is updated only after the file opened successfully, so the
                    // early-stop check compares against the last file that was actually read.
                    previousScanTask = currentScanTask;

                    executionStats.newFileOpened(currentScanTask);

                    // Checked again after opening, because opening a file can use up the remaining
                    // time before any records are read.
                    if (timeoutExceeded(timeoutAt)) {
                        return new DataWarehouseQueryResult(DataWarehouseQueryStatus.TIMEOUT, rows, executionStats);
                    }

                    // Each file contributes at most limit rows, using its own task schema for
                    // evaluation, so files with different schemas are read consistently.
                    List<DataWarehouseRow> currentScanRows = icebergIterableToRows(request.fields(),
                            records,
                            currentScanTask.schema().asStruct(),
                            filterExpression,
                            request.limit(),
                            executionStats);
                    rows = pageMerger.mergeSortAndLimitPages(rows, currentScanRows, dataWarehouseRowComparator, request.limit());
                } catch (IOException ex) {
                    LOG.error(DATA_WAREHOUSE_READ_ERR_MSG, ex);
                    return new DataWarehouseQueryResult(DataWarehouseQueryStatus.ERROR, rows, executionStats.withDurationFromStartUntilNow(start));
                }
            }

            return new DataWarehouseQueryResult(DataWarehouseQueryStatus.OK, rows, executionStats.withDurationFromStartUntilNow(start));

        } catch (IOException ex) {
            LOG.error(DATA_WAREHOUSE_READ_ERR_MSG, ex);
            return new DataWarehouseQueryResult(DataWarehouseQueryStatus.ERROR, List.of(), new ExecutionStats(0L).withDurationFromStartUntilNow(start));
        }
    }

    /**
     * The stream is lazy, so once limit rows have passed the filter, no further records are pulled
     * from the file. newRecordFiltered therefore counts every record evaluated, matched or not, up
     * to that point. When fields is null or empty, each record is mapped in full; otherwise only
     * the listed fields are mapped.
     */
    @WithSpan
    private List<DataWarehouseRow> icebergIterableToRows(List<String> fields, CloseableIterable<? extends org.apache.iceberg.data.Record> iterable, Types.StructType currentScanTaskSchema, Expression filterExpression, int limit, ExecutionStats executionStats) {
        // The wrapper converts generic record values into the internal representations that the
        // Evaluator compares against.
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(currentScanTaskSchema);
        final Evaluator evaluator = new Evaluator(currentScanTaskSchema, filterExpression);
        return Streams.stream(iterable)
                .filter(record -> {
                    executionStats.newRecordFiltered();
                    return evaluator.eval(recordWrapper.wrap(record));
                })
                .map(record -> {
                    if (fields != null && !fields.isEmpty()) {
                        return recordToRowMapper.map(record, fields);
                    }

                    return recordToRowMapper.map(record);
                })
                .limit(limit)
                .toList();
    }

}
