/*
 * Holds the data warehouse settings as an immutable record that is read from and written to JSON
 * under the snake_case keys declared as constants below. The two short constructors take every
 * tuning value from the DEFAULT_ constants. The JSON creator replaces only missing boxed values
 * with defaults and passes the rest through. The explicit accessors repeat the same keys, so
 * writing and reading use one naming.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.joschi.jadconfig.util.Size;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;

/**
 * Only activeBackend and retentionTime are marked nullable, and a null activeBackend means no
 * backend is selected; the component order here must match the argument order used by both
 * delegating constructors and by create.
 */
public record DataWarehouseConfig(
        @Nullable @JsonProperty(ACTIVE_BACKEND) String activeBackend,
        @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
        @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
        @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
        @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
        @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
        @JsonProperty(OPTIMIZE_JOB_ENABLED) boolean optimizeJobEnabled,
        @JsonProperty(OPTIMIZE_JOB_INTERVAL) Duration optimizeJobInterval,
        @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) boolean parallelRetrievalEnabled,
        @JsonProperty(RETRIEVAL_CONVERT_THREADS) long retrievalConvertThreads,
        @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) long retrievalConvertBatchSize,
        @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) long retrievalInflightRequests,
        @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) long retrievalBulkBatchSize,
        @Nullable @JsonProperty(RETENTION_TIME) Duration retentionTime) {

    /**
     * Byte sizes are derived through Size with binary units, so 512 megabytes becomes 536,870,912
     * bytes, 128 megabytes becomes 134,217,728 and 8 kilobytes becomes 8,192.
     */
    public static final long DEFAULT_ICEBERG_TARGET_SIZE = Size.megabytes(512).toBytes();
    public static final long DEFAULT_PARQUET_ROW_GROUP_SIZE = Size.megabytes(128).toBytes();
    public static final long DEFAULT_PARQUET_PAGE_SIZE = Size.kilobytes(8).toBytes();
    public static final long DEFAULT_JOURNAL_READER_BATCH_SIZE = 500L;

    /**
     * The commit interval and the optimize job interval both default to one hour, written here as
     * 60 minutes and 1 hour.
     */
    public static final Duration DEFAULT_ICEBERG_COMMIT_INTERVAL = Duration.ofMinutes(60L);

    public static final boolean DEFAULT_OPTIMIZE_JOB_ENABLED = true;
    public static final Duration DEFAULT_OPTIMIZE_JOB_INTERVAL = Duration.ofHours(1L);

    public static final boolean DEFAULT_PARALLEL_RETRIEVAL_ENABLED = true;
    public static final long DEFAULT_RETRIEVAL_CONVERT_THREADS = -1L;
    public static final long DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE = 1L;
    public static final long DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS = 3L;
    public static final long DEFAULT_RETRIEVAL_BULK_BATCH_SIZE = 2_500L;

    /**
     * These keys are shared by the record components, create's parameters and the accessors, so
     * renaming one changes the JSON key; a document stored under the previous key would no longer
     * map onto the field.
     */
    public static final String ACTIVE_BACKEND = "active_backend";
    public static final String ICEBERG_COMMIT_INTERVAL = "iceberg_commit_interval";
    public static final String ICEBERG_TARGET_FILE_SIZE = "iceberg_target_file_size";
    public static final String PARQUET_ROW_GROUP_SIZE = "parquet_row_group_size";
    public static final String PARQUET_PAGE_SIZE = "parquet_page_size";
    public static final String JOURNAL_READER_BATCH_SIZE = "journal_reader_batch_size";

    public static final String OPTIMIZE_JOB_ENABLED = "optimize_job_enabled";
    public static final String OPTIMIZE_JOB_INTERVAL = "optimize_job_interval";

    public static final String PARALLEL_RETRIEVAL_ENABLED = "parallel_retrieval_enabled";
    public static final String RETRIEVAL_CONVERT_THREADS = "retrieval_convert_threads";
    public static final String RETRIEVAL_CONVERT_BATCH_SIZE = "retrieval_convert_batch_size";
    public static final String RETRIEVAL_INFLIGHT_REQUESTS = "retrieval_inflight_requests";
    public static final String RETRIEVAL_BULK_BATCH_SIZE = "retrieval_bulk_batch_size";

    public static final String RETENTION_TIME = "retention_time";

    /**
     * Passing null gives the fallback config used when nothing is stored: all defaults, a one hour
     * commit interval and no retention time.
     */
    public DataWarehouseConfig(@Nullable String activeBackend) {
        this(activeBackend, DEFAULT_ICEBERG_COMMIT_INTERVAL, null);
    }

    /**
     * Only the backend, the commit interval and the retention time are chosen by the caller; every
     * size, batch, thread and job setting comes from the DEFAULT_ constants.
     */
    public DataWarehouseConfig(@Nullable String activeBackend, Duration icebergCommitInterval, @Nullable Duration retentionTime) {
        this(activeBackend, icebergCommitInterval, DEFAULT_ICEBERG_TARGET_SIZE, DEFAULT_PARQUET_ROW_GROUP_SIZE, DEFAULT_PARQUET_PAGE_SIZE, DEFAULT_JOURNAL_READER_BATCH_SIZE, DEFAULT_OPTIMIZE_JOB_ENABLED, DEFAULT_OPTIMIZE_JOB_INTERVAL, DEFAULT_PARALLEL_RETRIEVAL_ENABLED, DEFAULT_RETRIEVAL_CONVERT_THREADS, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS, DEFAULT_RETRIEVAL_BULK_BATCH_SIZE, retentionTime);
    }

    /**
     * Jackson builds instances through this factory. The seven values wrapped in
     * requireNonNullElse fall back to their defaults when the key is missing or null.
     * icebergCommitInterval and retentionTime are passed through as given. The four primitive long
     * sizes get no substitution here, so a missing key leaves Jackson's value for an absent
     * primitive, which by default is zero.
     */
    @JsonCreator
    public static DataWarehouseConfig create(
            @JsonProperty(ACTIVE_BACKEND) @Nullable String activeBackend,
            @JsonProperty(ICEBERG_COMMIT_INTERVAL) Duration icebergCommitInterval,
            @JsonProperty(ICEBERG_TARGET_FILE_SIZE) long icebergTargetFileSize,
            @JsonProperty(PARQUET_ROW_GROUP_SIZE) long parquetRowGroupSize,
            @JsonProperty(PARQUET_PAGE_SIZE) long parquetPageSize,
            @JsonProperty(JOURNAL_READER_BATCH_SIZE) long journalReaderBatchSize,
            @JsonProperty(OPTIMIZE_JOB_ENABLED) @Nullable Boolean optimizeJobEnabled,
            @JsonProperty(OPTIMIZE_JOB_INTERVAL) @Nullable Duration optimizeJobInterval,
            @JsonProperty(PARALLEL_RETRIEVAL_ENABLED) Boolean parallelRetrievalEnabled,
            @JsonProperty(RETRIEVAL_CONVERT_THREADS) Long retrievalConvertThreads,
            @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE) Long retrievalConvertBatchSize,
            @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS) Long retrievalInflightRequests,
            @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE) Long retrievalBulkBatchSize,
            @JsonProperty(RETENTION_TIME) @Nullable Duration retentionTime) {
        // Example: a document holding only active_backend and retrieval_inflight_requests 5 yields
        // a null commit interval, optimize job on with a one hour interval, parallel retrieval on,
        // convert threads -1, convert batch 1, inflight 5 and bulk batch 2,500.
        return new DataWarehouseConfig(activeBackend,
                icebergCommitInterval, icebergTargetFileSize, parquetRowGroupSize,
                parquetPageSize,
                journalReaderBatchSize,
                Objects.requireNonNullElse(optimizeJobEnabled, DEFAULT_OPTIMIZE_JOB_ENABLED),
                Objects.requireNonNullElse(optimizeJobInterval, DEFAULT_OPTIMIZE_JOB_INTERVAL),
                Objects.requireNonNullElse(parallelRetrievalEnabled, DEFAULT_PARALLEL_RETRIEVAL_ENABLED),
                Objects.requireNonNullElse(retrievalConvertThreads, DEFAULT_RETRIEVAL_CONVERT_THREADS),
                Objects.requireNonNullElse(retrievalConvertBatchSize, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE),
                Objects.requireNonNullElse(retrievalInflightRequests, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS),
                Objects.requireNonNullElse(retrievalBulkBatchSize, DEFAULT_RETRIEVAL_BULK_BATCH_SIZE),
                retentionTime);
    }

    /**
     * The accessors override the implicit record ones only to attach the JSON key, keeping the
     * written keys identical to the ones create reads.
     */
    @JsonProperty(ACTIVE_BACKEND)
    @Nullable
    public String activeBackend() {
        return activeBackend;
    }

    @JsonProperty(ICEBERG_COMMIT_INTERVAL)
    public Duration icebergCommitInterval() {
        return icebergCommitInterval;
    }

    @JsonProperty(ICEBERG_TARGET_FILE_SIZE)
    public long icebergTargetFileSize() {
        return icebergTargetFileSize;
    }

    @JsonProperty(PARQUET_ROW_GROUP_SIZE)
    public long parquetRowGroupSize() {
        return parquetRowGroupSize;
    }

    @JsonProperty(PARQUET_PAGE_SIZE)
    public long parquetPageSize() {
        return parquetPageSize;
    }

    @JsonProperty(JOURNAL_READER_BATCH_SIZE)
    public long journalReaderBatchSize() {
        return journalReaderBatchSize;
    }

    @JsonProperty(OPTIMIZE_JOB_ENABLED)
    public boolean optimizeJobEnabled() {
        return optimizeJobEnabled;
    }

    @JsonProperty(OPTIMIZE_JOB_INTERVAL)
    public Duration optimizeJobInterval() {
        // create always substitutes the default for null here, but the canonical constructor
        // accepts null.
        return optimizeJobInterval;
    }

    @JsonProperty(PARALLEL_RETRIEVAL_ENABLED)
    public boolean parallelRetrievalEnabled() {
        return parallelRetrievalEnabled;
    }

    @JsonProperty(RETRIEVAL_CONVERT_THREADS)
    public long retrievalConvertThreads() {
        return retrievalConvertThreads;
    }

    @JsonProperty(RETRIEVAL_CONVERT_BATCH_SIZE)
    public long retrievalConvertBatchSize() {
        return retrievalConvertBatchSize;
    }

    @JsonProperty(RETRIEVAL_INFLIGHT_REQUESTS)
    public long retrievalInflightRequests() {
        return retrievalInflightRequests;
    }

    @JsonProperty(RETRIEVAL_BULK_BATCH_SIZE)
    public long retrievalBulkBatchSize() {
        return retrievalBulkBatchSize;
    }

    @JsonProperty(RETENTION_TIME)
    @Nullable
    public Duration retentionTime() {
        return retentionTime;
    }
}
