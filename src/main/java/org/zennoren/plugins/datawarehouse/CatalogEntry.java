/*
 * Jackson-mapped record of one stream's archive in one backend, with nested records for the
 * history of restores made from it. The compact constructor normalizes the history list, create
 * builds an entry with no table data yet, and withRestoreHistory copies an entry with only the
 * history swapped. The catalog service stores these documents, finds them by stream id and
 * replaces them whole, so every change to an entry goes through building a new record.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * The archive of one stream in a backend, as kept in the "data_warehouse_catalog" collection. The
 * table, count and time range stay null until the stream's table holds data.
 */
public record CatalogEntry(@JsonProperty("stream_id") String streamId,
                           @JsonProperty("backend_id") String backendId,
                           @JsonProperty("last_known_stream_title") String lastKnownStreamTitle,
                           @Nullable @JsonProperty("iceberg_table_identifier")
                           @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
                           @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
                           TableIdentifier icebergTableIdentifier,
                           @Nullable @JsonProperty("record_count") Long recordCount,
                           @Nullable @JsonProperty("min_timestamp") Instant minTimestamp,
                           @Nullable @JsonProperty("max_timestamp") Instant maxTimestamp,
                           @JsonProperty("restore_history") List<RestoreOperation> restoreHistory) {

    /**
     * A missing history becomes an empty list. Any other list is copied into an unmodifiable one,
     * so later changes to the caller's list never reach the entry. List.copyOf throws
     * NullPointerException if the list holds a null element.
     */
    public CatalogEntry {
        restoreHistory = restoreHistory == null ? List.of() : List.copyOf(restoreHistory);
    }

    /**
     * A new, empty archive of a stream in a backend.
     */
    public static CatalogEntry create(String streamId, String backendId, String streamTitle) {
        // Table identifier, record count and both timestamps start as null. The history starts
        // empty.
        return new CatalogEntry(streamId, backendId, streamTitle, null, null, null, null, List.of());
    }

    /**
     * Keeps every other component as it is. The list passed in goes through the compact
     * constructor and is copied there, so callers may hand in a mutable ArrayList, as
     * addRestoreOperation does.
     */
    public CatalogEntry withRestoreHistory(List<RestoreOperation> restoreHistory) {
        return new CatalogEntry(streamId, backendId, lastKnownStreamTitle, icebergTableIdentifier, recordCount,
                minTimestamp, maxTimestamp, restoreHistory);
    }

    /**
     * Names one index of a restore operation by its index set id and index name.
     */
    public record RestoreIndex(@JsonProperty("index_set_id") String indexSetId,
                               @JsonProperty("index_name") String indexName) {
    }

    /**
     * One entry of an archive's restore history. The id is the only field removeRestoreOperation
     * compares, so two operations sharing an id are removed together.
     */
    public record RestoreOperation(@JsonProperty("id") String id,
                                   @JsonProperty("restore_indices") List<RestoreIndex> restoreIndices,
                                   @JsonProperty("from") Instant from,
                                   @JsonProperty("to") Instant to,
                                   @JsonProperty("restored_at") Instant restoredAt,
                                   @JsonProperty("restored_documents") long restoredDocuments,
                                   @JsonProperty("index_failures") long indexFailures,
                                   @JsonProperty("partially_restored") boolean partiallyRestored) {
    }
}
