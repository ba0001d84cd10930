/*
 * Reads and writes bundle records in one MongoDB collection keyed by the version field, including
 * the enabled and cached flags. Lookups by flag take the first matching document, so they give a
 * definite answer only while at most one record carries each flag; deleteAndUpdateCache keeps that
 * for the cached flag.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;

/**
 * The bundle records in MongoDB, one per version.
 */
public class BundleService {
    private static final String COLLECTION_NAME = "illuminate_bundles";
    private static final String FIELD_VERSION = "version";

    private final MongoCollection<BundleRecord> collection;

    @Inject
    public BundleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, BundleRecord.class);
    }

    public List<BundleRecord> findAll() {
        return collection.find().into(new ArrayList<>());
    }

    public Optional<BundleRecord> findByVersion(String version) {
        return Optional.ofNullable(collection.find(Filters.eq(FIELD_VERSION, version)).first());
    }

    public boolean versionExists(String version) {
        return findByVersion(version).isPresent();
    }

    /**
     * With several records enabled, which one comes back depends on the database's natural order.
     */
    public Optional<BundleRecord> getActiveBundle() {
        return Optional.ofNullable(collection.find(Filters.eq("enabled", true)).first());
    }

    public Optional<BundleRecord> getCachedBundle() {
        return Optional.ofNullable(collection.find(Filters.eq("cached", true)).first());
    }

    /**
     * The parsable versions of all records.
     */
    public List<com.github.zafarkhaja.semver.Version> readAllVersions() {
        // Records whose version parses to null are dropped, so the list can be shorter than
        // findAll; it keeps database order and is not sorted.
        return findAll().stream().map(record -> IlluminateVersionParser.parse(record.version())).filter(Objects::nonNull).toList();
    }

    public void insert(BundleRecord record) {
        collection.insertOne(record);
    }

    /**
     * Replaces the whole document with the record's version; with no match nothing is written, so
     * new versions need insert.
     */
    public void save(BundleRecord record) {
        collection.replaceOne(Filters.eq(FIELD_VERSION, record.version()), record);
    }

    public void delete(String version) {
        collection.deleteOne(Filters.eq(FIELD_VERSION, version));
    }

    /**
     * Takes the cached mark off every other bundle and puts it on this version.
     */
    public void deleteAndUpdateCache(String version) {
        // Clears the flag everywhere else first, then sets it here; these are two separate writes,
        // so a reader between them sees no cached bundle, and an unknown version leaves none
        // cached.
        collection.updateMany(Filters.ne(FIELD_VERSION, version), Updates.set("cached", false));
        collection.updateOne(Filters.eq(FIELD_VERSION, version), Updates.set("cached", true));
    }
}
