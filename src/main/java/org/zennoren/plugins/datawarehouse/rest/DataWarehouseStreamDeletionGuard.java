/*
 * Stops a stream from being deleted while its catalog entry still points at archived data.
 */
package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;

import org.graylog2.streams.StreamDeletionGuard;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;

/**
 * Refuses to delete a stream whose archive still holds data.
 */
public class DataWarehouseStreamDeletionGuard implements StreamDeletionGuard {
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseStreamDeletionGuard(DataWarehouseCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    public void checkGuard(String streamId) {
        // An entry alone does not block deletion. It must have a table identifier or a record
        // count above zero, so an entry with no table and a null or zero count lets the deletion
        // go ahead. The exception is thrown from inside ifPresent and reaches the caller of
        // checkGuard.
        catalogService.findByStreamId(streamId)
                .filter(entry -> entry.icebergTableIdentifier() != null || (entry.recordCount() != null && entry.recordCount() > 0))
                .ifPresent(entry -> {
                    throw new IllegalStateException("Stream <" + streamId + "> still has a Data Warehouse archive. Delete the archive first.");
                });
    }
}
