/*
 * Runs as a single-thread Guava service that drains the data warehouse journal into an
 * IcebergWriter. The run loop reads up to readBatchSize entries, deserializes each payload as a
 * JournalRecord and writes it, tracking the highest offset and summing message sizes by indexed
 * flag. When the journal is empty, it blocks on the journalFilled semaphore, bounded by the time
 * left in the commit interval once uncommitted data exists. After each pass, flushIcebergWriter
 * commits the offset when the interval elapses or utilization exceeds the threshold. Shutdown
 * forces a final flush before closing.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournal;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournalSignal;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codahale.metrics.MetricRegistry.name;

public class DataWarehouseJournalReader extends AbstractExecutionThreadService {

    private static final Logger log = LoggerFactory.getLogger(DataWarehouseJournalReader.class);

    private final Journal journal;
    /**
     * Wakes the reader from an idle wait; leftover permits are drained after waking.
     */
    private final Semaphore journalFilled;
    private final ObjectMapper objectMapper;
    private final IcebergWriter icebergWriter;
    /**
     * Started by the first batch written since the last commit and reset on commit, so isRunning
     * means uncommitted writes exist.
     */
    private final Stopwatch commitStopwatch;
    private final Duration commitInterval;
    private final long readBatchSize;

    private final EventBus serverEventBus;

    /**
     * Captured in startUp so triggerShutdown can interrupt the blocking semaphore wait.
     */
    private Thread executionThread;
    /**
     * Highest journal offset written but not yet committed; 0 means nothing pending, which also
     * disables flushing.
     */
    private long maxReadJournalMsgOffset;
    private final Counter indexedOutputTrafficCounter;
    private final Counter notIndexedOutputTrafficCounter;
    private final int journalUtilizationThreshold;

    /**
     * Message size sums written since the last commit, added to the traffic counters at commit and
     * then zeroed.
     */
    private final AtomicLong writtenIndexedMessageSizeSum = new AtomicLong();
    private final AtomicLong writtenNotIndexedMessageSizeSum = new AtomicLong();

    @Inject
    public DataWarehouseJournalReader(@DataWarehouseJournal Journal journal,
                                      @DataWarehouseJournalSignal Semaphore journalFilled,
                                      @Assisted IcebergWriter icebergWriter,
                                      @Assisted DataWarehouseConfig config,
                                      ObjectMapper objectMapper,
                                      EventBus serverEventBus,
                                      DataWarehouseJournalConfig journalConfig,
                                      MetricRegistry metricRegistry) {

        this.journal = journal;
        this.journalFilled = journalFilled;
        this.objectMapper = objectMapper;
        this.icebergWriter = icebergWriter;
        this.commitStopwatch = Stopwatch.createUnstarted();
        this.maxReadJournalMsgOffset = 0;
        this.serverEventBus = serverEventBus;
        this.commitInterval = config.icebergCommitInterval();
        this.readBatchSize = config.journalReaderBatchSize();
        this.journalUtilizationThreshold = journalConfig.getJournalUtilizationThreshold();
        this.indexedOutputTrafficCounter = metricRegistry.counter(name("org.graylog2.traffic", "data-warehouse-indexed-output"));
        this.notIndexedOutputTrafficCounter = metricRegistry.counter(name("org.graylog2.traffic", "data-warehouse-not-indexed-output"));

    }

    @Override
    protected void startUp() throws Exception {
        log.debug("Starting the reader");
        this.executionThread = Thread.currentThread();
        this.serverEventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        log.debug("Trigger reader shutdown");
        // The interrupt wakes a blocked acquire; the loop continues, finds isRunning false and
        // exits.
        executionThread.interrupt();
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Attempting to read <{}> records from journal", readBatchSize);
                }
                final List<Journal.JournalReadEntry> encodedJournalRecords = journal.read(readBatchSize);

                if (log.isTraceEnabled()) {
                    log.trace("Read <{}> records from journal", encodedJournalRecords.size());
                }

                if (encodedJournalRecords.isEmpty()) {
                    if (log.isTraceEnabled()) {
                        log.trace("No records to read from journal");
                    }
                    try {
                        // Uncommitted data exists, so wait only until the commit interval ends to
                        // let the flush below run on time.
                        if (commitStopwatch.isRunning()) {
                            if (log.isTraceEnabled()) {
                                log.trace("Waiting max {} ms for journal to be filled", getStopwatchTimePending());
                            }
                            // The result is ignored; a timeout simply falls through to the flush
                            // check.
                            journalFilled.tryAcquire(getStopwatchTimePending(), TimeUnit.MILLISECONDS);
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace("Waiting for journal to be filled (without timeout)");
                            }
                            // Nothing is pending, so block until a signal arrives or the thread is
                            // interrupted.
                            journalFilled.acquire();
                        }
                    } catch (InterruptedException ignored) {
                        continue;
                    }
                    // Discards extra permits from repeated signals, since the next read takes
                    // whatever entries are available.
                    journalFilled.drainPermits();
                } else {
                    writeIcebergBatch(encodedJournalRecords);
                }
                // Runs after every pass, whether it wrote or waited, so a commit can happen even
                // when no new entries arrive.
                flushIcebergWriter(false);
            } catch (RejectedExecutionException | IllegalStateException e) {
                log.warn("Couldn't submit flush task - thread pool is terminated");
                break;
            } catch (Exception e) {
                log.error("Error reading from journal", e);
            }
        }
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("Shutting down the journal reader");
        try {
            // Forcing commits any pending offset regardless of the interval, before the journal is
            // flushed and the writer is closed.
            flushIcebergWriter(true);
        } catch (RejectedExecutionException | IllegalStateException e) {
            log.debug("Couldn't submit flush task - thread pool is terminated");
        }
        journal.flush();
        icebergWriter.close();
        serverEventBus.unregister(this);
        super.shutDown();
    }

    private void writeIcebergBatch(final List<Journal.JournalReadEntry> encodedRawMessages) throws IOException {

        // Only the first batch after a commit starts timing, so the interval counts from the
        // oldest uncommitted write.
        if (!commitStopwatch.isRunning()) {
            commitStopwatch.start();
        }
        long indexedMessageSizeSum = 0L;
        long notIndexedMessageSizeSum = 0L;
        for (Journal.JournalReadEntry journalReadEntry : encodedRawMessages) {
            // A payload that fails to parse throws out of the batch. Offsets of entries already
            // written in it remain recorded.
            final JournalRecord journalRecord = objectMapper.readValue(journalReadEntry.getPayload(), JournalRecord.class);
            icebergWriter.write(journalRecord);
            // Math.max keeps the pending offset from moving backwards.
            maxReadJournalMsgOffset = Math.max(maxReadJournalMsgOffset, journalReadEntry.getOffset());

            if (journalRecord.indexed()) {
                indexedMessageSizeSum += journalRecord.msgSize();
            } else {
                notIndexedMessageSizeSum += journalRecord.msgSize();
            }
        }
        // accumulate until the next flush resets the sums
        writtenIndexedMessageSizeSum.addAndGet(indexedMessageSizeSum);
        writtenNotIndexedMessageSizeSum.addAndGet(notIndexedMessageSizeSum);
    }

    private boolean stopWatchReachedCommitThreshold() {
        // True once elapsed time reaches commitInterval; a reset stopwatch reports zero elapsed.
        return commitStopwatch.elapsed().compareTo(commitInterval) >= 0;
    }

    private boolean isJournalOverUtilized() {
        // Missing utilization counts as 0.0. The int threshold is compared as a double, so 85.3
        // against 85 counts as over.
        return journal.getJournalUtilization().orElse(0.0) > journalUtilizationThreshold;
    }

    private void flushIcebergWriter(boolean force) {
        // Nothing happens unless forced or uncommitted writes exist, and never while the pending
        // offset is 0.
        if ((force || commitStopwatch.isRunning()) && maxReadJournalMsgOffset > 0) {

            // Evaluated once so the retention step below reuses the decision that triggered this
            // flush.
            final boolean isJournalOverUtilized = isJournalOverUtilized();
            final boolean thresholdReached = isJournalOverUtilized || stopWatchReachedCommitThreshold();

            if (force || thresholdReached) {
                log.debug("Threshold reached flushing iceberg writer and committing journal offset");
                // Data is flushed to Iceberg before the journal offset is marked committed.
                icebergWriter.flush();
                journal.markJournalOffsetCommitted(maxReadJournalMsgOffset);
                maxReadJournalMsgOffset = 0L;
                commitStopwatch.reset();
                updateOutputTrafficMetric();

                if (isJournalOverUtilized) {
                    // Retention runs only after the commit and only when utilization was over the
                    // threshold; the count of cleaned logs is logged.
                    final int cleanedLogs = journal.runRetention();
                    log.debug("Journal logs cleaned up {} to free space, new journal utilization is {}% ", cleanedLogs, journal.getJournalUtilization());
                }

            }
        }
    }

    /**
     * Milliseconds left in the commit interval: a 60 s interval with 45 s elapsed gives 15000, and
     * 0 once it is reached.
     */
    private long getStopwatchTimePending() {
        if (!stopWatchReachedCommitThreshold()) {
            final Duration timeToCommit = commitInterval.minus(commitStopwatch.elapsed());
            return timeToCommit.toMillis();
        }
        return 0L;
    }

    private void updateOutputTrafficMetric() {
        // getAndSet reads and zeroes in one step, so sizes added concurrently go to the next
        // update instead of being lost.
        final long indexedSize = writtenIndexedMessageSizeSum.getAndSet(0L);
        if (indexedSize != 0) {
            indexedOutputTrafficCounter.inc(indexedSize);
        }
        final long notIndexedSize = writtenNotIndexedMessageSizeSum.getAndSet(0L);
        if (notIndexedSize != 0) {
            notIndexedOutputTrafficCounter.inc(notIndexedSize);
        }
    }


    /**
     * Assisted-inject factory: the writer and config are given per instance, and the other
     * dependencies are injected.
     */
    public interface Factory {

        DataWarehouseJournalReader create(IcebergWriter icebergWriter, DataWarehouseConfig config);
    }

}
