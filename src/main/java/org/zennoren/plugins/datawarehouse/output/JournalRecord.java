package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;

/**
 * A message in the Data Warehouse journal. Both versions are read back by their fields: version 1
 * has "message", version 2 "index_document".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(DataWarehouseJournalRecord.class), @JsonSubTypes.Type(DataWarehouseJournalRecordV2.class)})
public interface JournalRecord {
    String streamId();

    String messageId();

    Instant timestamp();

    boolean indexed();

    long msgSize();

    int version();
}
