// Stand-in for the host's on-disk journal: entries in memory with offsets from 1, and a managed service.
package org.graylog2.shared.journal;

import com.google.common.util.concurrent.AbstractIdleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class InMemoryJournal extends AbstractIdleService implements Journal {
    private final ConcurrentSkipListMap<Long, byte[]> entries = new ConcurrentSkipListMap<>();
    private final AtomicLong lastOffset = new AtomicLong();
    private final long maxEntries;
    private volatile long readOffset;
    private volatile long committedOffset;

    public InMemoryJournal(long maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public long write(byte[] idBytes, byte[] messageBytes) {
        final long offset = lastOffset.incrementAndGet();
        // The idBytes argument is not kept here, unlike Graylog's on-disk journal, which stores it
        // with each message as the entry's key.
        entries.put(offset, messageBytes);
        return offset;
    }

    @Override
    public synchronized List<JournalReadEntry> read(long maximumCount) {
        final List<JournalReadEntry> read = new ArrayList<>();
        entries.tailMap(readOffset, false).entrySet().stream().limit(maximumCount)
                .forEach(entry -> read.add(new JournalReadEntry(entry.getValue(), entry.getKey())));
        if (!read.isEmpty()) {
            readOffset = read.get(read.size() - 1).getOffset();
        }
        return read;
    }

    @Override
    public void markJournalOffsetCommitted(long offset) {
        committedOffset = Math.max(committedOffset, offset);
    }

    @Override
    public void flush() {
        // Entries live in memory; there is nothing to write out.
    }

    @Override
    public Optional<Double> getJournalUtilization() {
        return Optional.of(entries.size() * 100.0 / maxEntries);
    }

    @Override
    public int runRetention() {
        final int before = entries.size();
        entries.headMap(committedOffset, true).clear();
        return before - entries.size();
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
