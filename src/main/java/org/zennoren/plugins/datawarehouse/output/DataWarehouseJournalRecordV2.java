/*
 * Second-version journal record that carries the parsed IndexDocument in place of raw bytes. Its
 * accessors repeat the component JSON names so Jackson maps them in both directions. version() is
 * fixed at 2 and kept out of JSON.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import org.zennoren.plugins.archive.indexer.IndexDocument;

public record DataWarehouseJournalRecordV2(
        @JsonProperty("stream_id") String streamId,
        @JsonProperty("indexed") boolean indexed,
        @JsonProperty("message_id") String messageId,
        @JsonProperty("timestamp") Instant timestamp,
        @JsonProperty("index_document") IndexDocument indexDocument,
        @JsonProperty("msg_size") long msgSize) implements JournalRecord {

    /**
     * Constant for this type and excluded from JSON.
     */
    @JsonIgnore
    @Override
    public int version() {
        return 2;
    }

    @JsonProperty("stream_id")
    @Override
    public String streamId() {
        return streamId;
    }

    @JsonProperty("indexed")
    @Override
    public boolean indexed() {
        return indexed;
    }

    @JsonProperty("message_id")
    @Override
    public String messageId() {
        return messageId;
    }

    @JsonProperty("timestamp")
    @Override
    public Instant timestamp() {
        return timestamp;
    }

    @JsonProperty("index_document")
    public IndexDocument indexDocument() {
        return indexDocument;
    }

    @JsonProperty("msg_size")
    @Override
    public long msgSize() {
        return msgSize;
    }
}
