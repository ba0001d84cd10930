/*
 * First-version journal record holding the message as raw bytes, plus stream id, message id,
 * timestamp, indexed flag and size. It maps to JSON through the annotated constructor and
 * accessors. version() reports 1 and is not serialized. Equality and hashing compare the byte
 * array by content.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

/**
 * Journal record carrying the raw message bytes, read back by DataWarehouseJournalReader for further processing.
 */
public class DataWarehouseJournalRecord implements JournalRecord {

    private final String streamId;
    private final boolean indexed;
    private final String messageId;
    private final Instant timestamp;
    private final byte[] message;
    /**
     * Boxed Long filled by autoboxing from the primitive constructor argument and unboxed again by
     * msgSize().
     */
    private final Long msgSize;

    /**
     * Parameter annotations bind JSON names; the "timestamp" property arrives through recordDtm.
     */
    public DataWarehouseJournalRecord(@JsonProperty("stream_id") String streamId,
                                      @JsonProperty("indexed") boolean indexed,
                                      @JsonProperty("message_id") String messageId,
                                      @JsonProperty("timestamp") Instant recordDtm,
                                      @JsonProperty("message") byte[] message,
                                      @JsonProperty("msg_size") long msgSize) {
        this.streamId = streamId;
        this.indexed = indexed;
        this.messageId = messageId;
        this.timestamp = recordDtm;
        this.message = message;
        this.msgSize = msgSize;
    }

    @Override
    @JsonProperty("stream_id")
    public String streamId() {
        return streamId;
    }
    @Override
    @JsonProperty("message_id")
    public String messageId() {
        return messageId;
    }
    @Override
    @JsonProperty("timestamp")
    public Instant timestamp() {
        return timestamp;
    }

    @JsonProperty("message")
    public byte[] message() {
        // Returns the internal array itself, so callers share it with this record.
        return message;
    }

    @Override
    @JsonProperty("indexed")
    public boolean indexed() {
        // The primitive is boxed for the call and is never null, so the stored flag is returned
        // and the true fallback never applies.
        return Objects.requireNonNullElse(indexed, true);
    }

    @JsonProperty("msg_size")
    @Override
    public long msgSize() {
        return msgSize;
    }

    @Override
    @JsonIgnore
    public int version() {
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataWarehouseJournalRecord that = (DataWarehouseJournalRecord) o;
        // deepEquals compares message bytes, so records with equal content in separate arrays are
        // equal.
        return Objects.equals(streamId, that.streamId) && Objects.equals(indexed, that.indexed) && Objects.equals(messageId, that.messageId) && Objects.equals(timestamp, that.timestamp) && Objects.deepEquals(message, that.message) && Objects.deepEquals(msgSize, that.msgSize);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the message by content, matching equals.
        return Objects.hash(streamId, indexed, messageId, timestamp, Arrays.hashCode(message), msgSize);
    }
}
