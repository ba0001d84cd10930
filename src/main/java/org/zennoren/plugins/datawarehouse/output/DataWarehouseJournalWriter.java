/*
 * Serializes a journal record to JSON and appends it to the Data Warehouse journal, keyed by its
 * message id. It then releases one permit on the journal signal so that a thread waiting there
 * learns that an entry is ready.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

import org.graylog2.shared.journal.Journal;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournal;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournalSignal;

/**
 * Appends records to the Data Warehouse journal and wakes the journal reader.
 */
public class DataWarehouseJournalWriter {
    private final Journal journal;
    private final Semaphore journalFilled;
    private final ObjectMapper objectMapper;

    @Inject
    public DataWarehouseJournalWriter(@DataWarehouseJournal Journal journal,
                                      @DataWarehouseJournalSignal Semaphore journalFilled,
                                      ObjectMapper objectMapper) {
        this.journal = journal;
        this.journalFilled = journalFilled;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the journal offset of the new entry. The permit is released only after the write
     * succeeds. A serialization failure throws before anything is appended or signalled, so there
     * is one permit per written entry.
     */
    public long write(JournalRecord record) throws JsonProcessingException {
        final long offset = journal.write(record.messageId().getBytes(StandardCharsets.UTF_8), objectMapper.writeValueAsBytes(record));
        journalFilled.release();
        return offset;
    }
}
