package org.zennoren.plugins.datawarehouse.archive;

import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;

/**
 * Deletes rows of a time range from tables, or drops the tables on a full delete.
 */
public class DataWarehouseDeletionOperation {
    public void deleteArchive(IcebergCatalog catalog,
                              List<TableIdentifier> tableIdentifiers,
                              Instant from,
                              Instant to,
                              boolean fullDelete,
                              Consumer<Integer> progressCallback) {
        throw new UnsupportedOperationException("Archive deletion is not available yet");
    }
}
