/*
 * Read-only REST view of a catalog entry, built by fromCatalogEntry. ENTITY_ATTRIBUTES and
 * ENTITY_DEFAULTS describe the listing's columns and its default order.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.zennoren.plugins.datawarehouse.CatalogEntry;

/**
 * A stream's archive as listed over REST. The attribute ids are the catalog's field names, so
 * they can be sorted and searched on directly.
 */
public record DataWarehouseArchive(@JsonProperty("stream_id") String streamId,
                                   @JsonProperty("last_known_stream_title") String lastKnownStreamTitle,
                                   @JsonProperty("backend_id") String backendId,
                                   @Nullable @JsonProperty("iceberg_table_identifier") String icebergTableIdentifier,
                                   @Nullable @JsonProperty("record_count") Long recordCount,
                                   @Nullable @JsonProperty("min_timestamp") Instant minTimestamp,
                                   @Nullable @JsonProperty("max_timestamp") Instant maxTimestamp,
                                   @JsonProperty("restore_history") List<CatalogEntry.RestoreOperation> restoreHistory) {

    /**
     * Each attribute has an id, a title and two flags. Only the stream title and the stream id set
     * the second flag to true. iceberg_table_identifier and restore_history are not listed as
     * attributes.
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            new EntityAttribute("last_known_stream_title", "Stream", true, true),
            new EntityAttribute("stream_id", "Stream ID", true, true),
            new EntityAttribute("backend_id", "Backend", true, false),
            new EntityAttribute("record_count", "Messages", true, false),
            new EntityAttribute("min_timestamp", "Oldest message", true, false),
            new EntityAttribute("max_timestamp", "Newest message", true, false));

    /**
     * The default listing order is by stream title, ascending.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = new EntityDefaults("last_known_stream_title", "asc");

    public static DataWarehouseArchive fromCatalogEntry(CatalogEntry entry) {
        // Fields are copied one for one, except the table identifier. It becomes its dotted text,
        // or null when the catalog entry has no table yet.
        return new DataWarehouseArchive(entry.streamId(),
                entry.lastKnownStreamTitle(),
                entry.backendId(),
                entry.icebergTableIdentifier() == null ? null : entry.icebergTableIdentifier().toString(),
                entry.recordCount(),
                entry.minTimestamp(),
                entry.maxTimestamp(),
                entry.restoreHistory());
    }
}
