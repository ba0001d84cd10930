/*
 * Stores bundle zip bytes in a GridFS bucket with the bundle version in each file's metadata, and
 * finds them by that version to delete them or to parse them into a BundleContent. The key that
 * store writes must match the path that the lookups query.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bson.Document;

/**
 * Keeps the uploaded bundle files in MongoDB GridFS, one file per bundle version, and reads their content.
 */
public class BundleContentResolver {
    private static final String BUCKET = "illuminate_bundle_files";
    /**
     * GridFS keeps user metadata in the metadata subdocument, hence the dotted path to the key
     * that store sets.
     */
    private static final String FIELD_VERSION = "metadata.version";

    private final GridFSBucket bucket;
    private final ObjectMapper objectMapper;

    @Inject
    public BundleContentResolver(MongoDatabase database, ObjectMapper objectMapper) {
        this.bucket = GridFSBuckets.create(database, BUCKET);
        this.objectMapper = objectMapper;
    }

    /**
     * A second upload for the same version adds another file rather than replacing the first.
     */
    public void store(String fileName, String version, byte[] data) {
        bucket.uploadFromStream(fileName, new ByteArrayInputStream(data),
                new GridFSUploadOptions().metadata(new Document("version", version)));
    }

    /**
     * Removes every file tagged with the version, so repeated uploads all go; an unknown version
     * deletes nothing.
     */
    public void delete(String version) {
        for (GridFSFile file : bucket.find(Filters.eq(FIELD_VERSION, version))) {
            bucket.delete(file.getObjectId());
        }
    }

    /**
     * Buffers the whole file in memory before parsing; a missing version throws
     * IllegalArgumentException.
     */
    public BundleContent getBundleContent(String version) {
        final GridFSFile file = bucket.find(Filters.eq(FIELD_VERSION, version)).first();
        if (file == null) {
            throw new IllegalArgumentException("No bundle file for version " + version);
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        bucket.downloadToStream(file.getObjectId(), data);
        try {
            return BundleContent.read(data.toByteArray(), objectMapper);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
