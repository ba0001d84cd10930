// Stand-in for the host's message journal: entries with offsets, read in order, committed up to an offset.
package org.graylog2.shared.journal;

import java.util.List;
import java.util.Optional;

public interface Journal {
    long write(byte[] idBytes, byte[] messageBytes);

    List<JournalReadEntry> read(long maximumCount);

    void markJournalOffsetCommitted(long offset);

    void flush();

    /**
     * Used share of the journal's capacity in percent, if known.
     */
    Optional<Double> getJournalUtilization();

    /**
     * Removes committed entries; returns how many segments were removed.
     */
    int runRetention();

    class JournalReadEntry {
        private final byte[] payload;
        private final long offset;

        public JournalReadEntry(byte[] payload, long offset) {
            this.payload = payload;
            this.offset = offset;
        }

        public byte[] getPayload() {
            return payload;
        }

        public long getOffset() {
            return offset;
        }
    }
}
