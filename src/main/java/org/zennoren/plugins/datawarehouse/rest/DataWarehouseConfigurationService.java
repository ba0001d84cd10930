/*
 * Stores per-stream Data Warehouse settings in MongoDB, one document per stream id, and places
 * each newly enabled stream's catalog entry in the active backend. Reads go by stream id, by a
 * list of ids or by the enabled flag. Every write goes through save, an upsert keyed by stream_id.
 * enable and setArchiveRetentionTime each read the current document first so that the other's
 * value is kept.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;

/**
 * Per-stream Data Warehouse settings in the "data_warehouse_stream_configs" collection.
 */
@Singleton
public class DataWarehouseConfigurationService {
    private final MongoCollection<DataWarehouseArchivingConfiguration> collection;
    private final DataWarehouseBackendService backendService;
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseConfigurationService(MongoCollections mongoCollections,
                                             DataWarehouseBackendService backendService,
                                             DataWarehouseCatalogService catalogService) {
        this.collection = mongoCollections.collection("data_warehouse_stream_configs", DataWarehouseArchivingConfiguration.class);
        this.backendService = backendService;
        this.catalogService = catalogService;
        // The unique index allows at most one document per stream, which the upserts and the
        // single-document lookups rely on. It is requested on every construction.
        collection.createIndex(Indexes.ascending("stream_id"), new IndexOptions().unique(true));
    }

    public Optional<DataWarehouseArchivingConfiguration> getByStreamId(String streamId) {
        return Optional.ofNullable(collection.find(Filters.eq("stream_id", streamId)).first());
    }

    public List<DataWarehouseArchivingConfiguration> getByStreamIds(List<String> streamIds) {
        // Streams without a stored configuration are absent from the result rather than returned
        // as disabled, and an empty id list yields an empty list.
        return collection.find(Filters.in("stream_id", streamIds)).into(new ArrayList<>());
    }

    public List<String> getEnabledStreamIds() {
        return collection.find(Filters.eq("enabled", true)).map(DataWarehouseArchivingConfiguration::streamId).into(new ArrayList<>());
    }

    /**
     * Enables or disables the streams that pass the predicate; others are left as they are. An
     * enabled stream's archive is put in the active backend.
     */
    public void enable(Predicate<String> streamPredicate, DataWarehouseConfigEnableRequest request) {
        // The active backend is read once before the loop, so all streams in the request are
        // placed in the same backend. With no active backend, the settings are saved but no
        // archive is placed.
        final String activeBackend = backendService.getConfig().activeBackend();
        request.streamIds().stream().filter(streamPredicate).forEach(streamId -> {
            // Toggling keeps the stream's existing retention, while a stream with no stored
            // settings gets null.
            final Duration retentionTime = getByStreamId(streamId).map(DataWarehouseArchivingConfiguration::retentionTime).orElse(null);
            save(new DataWarehouseArchivingConfiguration(streamId, request.enabled(), retentionTime));
            if (request.enabled() && activeBackend != null) {
                placeArchive(streamId, activeBackend);
            }
        });
    }

    /**
     * Puts the stream's archive in the backend: created when the stream has none, moved when it
     * sits empty (no table yet) in another backend.
     */
    public void placeArchive(String streamId, String backendId) {
        final Optional<CatalogEntry> archive = catalogService.findByStreamId(streamId);
        // Three cases. With no entry, one is created. An entry in another backend that has no
        // table is replaced so that it points at this backend. An entry already in this backend,
        // or one elsewhere that has a table, is left alone.
        if (archive.isEmpty() || (!archive.get().backendId().equals(backendId) && archive.get().icebergTableIdentifier() == null)) {
            // The new entry keeps the last known stream title. An entry created for a stream that
            // has none uses the stream id as its title.
            catalogService.save(CatalogEntry.create(streamId, backendId, archive.map(CatalogEntry::lastKnownStreamTitle).orElse(streamId)));
        }
    }

    public void setArchiveRetentionTime(String streamId, Duration retentionTime) {
        // A stream without stored settings stays disabled while its retention is recorded.
        final boolean enabled = getByStreamId(streamId).map(DataWarehouseArchivingConfiguration::enabled).orElse(false);
        save(new DataWarehouseArchivingConfiguration(streamId, enabled, retentionTime));
    }

    /**
     * The streams that have their own retention, zero included.
     */
    public Map<String, Duration> getRetentionPeriodsByStreamId() {
        final Map<String, Duration> retentionPeriods = new HashMap<>();
        // Filters.ne with null selects documents whose retention_time exists and is not null, so
        // streams that use the global retention are skipped.
        collection.find(Filters.ne("retention_time", null))
                .forEach(config -> retentionPeriods.put(config.streamId(), config.retentionTime()));
        return retentionPeriods;
    }

    private void save(DataWarehouseArchivingConfiguration configuration) {
        // The upsert inserts when the stream has no document yet and otherwise replaces the whole
        // document with the record's fields.
        collection.replaceOne(Filters.eq("stream_id", configuration.streamId()), configuration, new ReplaceOptions().upsert(true));
    }
}
