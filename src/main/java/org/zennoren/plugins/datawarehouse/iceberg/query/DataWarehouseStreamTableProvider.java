/*
 * Resolves the Iceberg table for a stream by first finding the stream's catalog entry and its
 * table identifier, and then loading that table from the currently active catalog. Every failed
 * step throws NotFoundException, each with its own message.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import jakarta.inject.Inject;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.graylog2.database.NotFoundException;

/**
 * Helper class for getting the Iceberg table based on stream identifier (eg. for fetching the table based on incoming preview query stream id)
 */
public class DataWarehouseStreamTableProvider {
    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseStreamTableProvider(DataWarehouseRuntimeService runtimeService,
                                            DataWarehouseCatalogService catalogService) {
        this.runtimeService = runtimeService;
        this.catalogService = catalogService;
    }

    /**
     * Fails in three distinct ways: no catalog entry for the stream, an entry with no table
     * identifier, or no active catalog. Any exception raised by loadTable itself is passed through
     * unchanged.
     */
    public Table getTableFor(String streamId) throws NotFoundException {
        final TableIdentifier tableIdentifier = catalogService.findByStreamId(streamId)
                .map(CatalogEntry::icebergTableIdentifier)
                .orElseThrow(() -> new NotFoundException("Could not find archive for stream : " + streamId));

        // Reached when an entry exists but its table identifier is null, since mapping a null
        // identifier leaves the Optional empty and orElseThrow reports it as a missing archive.
        if (tableIdentifier == null) {
            throw new NotFoundException("Could not find data warehouse table identifier for stream : " + streamId);
        }

        // The catalog is looked up on each call, so the table always comes from whichever catalog
        // is active at that moment.
        return runtimeService.activeCatalog()
                .map(catalog -> catalog.loadTable(tableIdentifier))
                .orElseThrow(() -> new NotFoundException("Active catalog not present"));
    }
}
