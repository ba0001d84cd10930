/*
 * Mongo-backed store of catalog entries, with stream_id as the key. Lookups hand back streams over
 * live cursors. find loads every match, filters it by stream in Java and cuts the page in memory.
 * save replaces a whole document or inserts it, while updateTableStats sets only the table fields.
 * Restore-history changes read an entry, modify it and save it back, and synchronized serializes
 * them within this singleton.
 */
package org.zennoren.plugins.datawarehouse;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

/**
 * The catalog of archives, one entry per stream. Streams returned here must be closed.
 */
@Singleton
public class DataWarehouseCatalogService {
    private final MongoCollection<CatalogEntry> collection;

    @Inject
    public DataWarehouseCatalogService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection("data_warehouse_catalog", CatalogEntry.class);
        // The unique index allows one entry per stream across all backends, so a stream's archive
        // lives in exactly one backend at a time.
        collection.createIndex(Indexes.ascending("stream_id"), new IndexOptions().unique(true));
    }

    public Stream<CatalogEntry> findByBackendId(String backendId) {
        // The stream holds an open cursor until the caller closes it.
        return MongoUtils.stream(collection.find(Filters.eq("backend_id", backendId)));
    }

    public Optional<CatalogEntry> findByStreamId(String streamId) {
        // first() gives null when no entry exists, which becomes an empty Optional.
        return Optional.ofNullable(collection.find(Filters.eq("stream_id", streamId)).first());
    }

    public Stream<CatalogEntry> findByStreamIds(Collection<String> streamIds) {
        return MongoUtils.stream(collection.find(Filters.in("stream_id", streamIds)));
    }

    /**
     * One page of the entries matching the query whose stream passes the predicate; the total
     * counts only those.
     */
    public PaginatedList<CatalogEntry> find(Predicate<String> streamPredicate, Bson query, Bson sort, int page, int perPage) {
        final List<CatalogEntry> permitted;
        try (Stream<CatalogEntry> entries = MongoUtils.stream(collection.find(query).sort(sort))) {
            // The predicate runs after the fetch, so every document matching the query is loaded
            // and counted in memory.
            permitted = entries.filter(entry -> streamPredicate.test(entry.streamId())).toList();
        }
        // Example with 25 permitted entries and perPage 10: page 2 gives from 10, to 20. Page 4
        // gives from 25, to 25, an empty page. Page 0 or below starts at 0. A perPage of 0 or less
        // returns everything from the start.
        final int from = Math.min(permitted.size(), Math.max(0, (page - 1) * perPage));
        final int to = perPage > 0 ? Math.min(permitted.size(), from + perPage) : permitted.size();
        // The sublist is copied because subList is only a view of the unmodifiable list.
        return new PaginatedList<>(new ArrayList<>(permitted.subList(from, to)), permitted.size(), page, perPage);
    }

    public void save(CatalogEntry entry) {
        // Upsert inserts the entry when its stream has none. Otherwise every field is overwritten
        // with this record's values, the restore history included.
        collection.replaceOne(Filters.eq("stream_id", entry.streamId()), entry, new ReplaceOptions().upsert(true));
    }

    /**
     * Sets the table numbers of a stream's entry, leaving the rest (e.g. the restore history) alone.
     */
    public void updateTableStats(String streamId, TableIdentifier tableIdentifier, Long recordCount, Instant minTimestamp, Instant maxTimestamp) {
        // Without upsert, this does nothing when the stream has no entry. Null values set the
        // fields to null rather than removing them.
        collection.updateOne(Filters.eq("stream_id", streamId), Updates.combine(
                Updates.set("iceberg_table_identifier", tableIdentifier.toString()),
                Updates.set("record_count", recordCount),
                Updates.set("min_timestamp", minTimestamp),
                Updates.set("max_timestamp", maxTimestamp)));
    }

    public void delete(CatalogEntry entry) {
        collection.deleteOne(Filters.eq("stream_id", entry.streamId()));
    }

    /**
     * Synchronized keeps two restore updates in this instance from reading the same history and
     * losing one addition. It does not order them against save or updateTableStats.
     */
    public synchronized void addRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        findByStreamId(streamId).ifPresent(entry -> {
            final List<CatalogEntry.RestoreOperation> history = new ArrayList<>(entry.restoreHistory());
            history.add(operation);
            save(entry.withRestoreHistory(history));
        });
    }

    public synchronized void removeRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        // Drops every operation whose id equals the given one. When none match, the entry is saved
        // back unchanged.
        findByStreamId(streamId).ifPresent(entry -> save(entry.withRestoreHistory(entry.restoreHistory().stream()
                .filter(existing -> !existing.id().equals(operation.id()))
                .toList())));
    }
}
