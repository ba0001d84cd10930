/*
 * Wraps a Hadoop Iceberg catalog together with the id of the backend it was built for, and maps
 * each stream id to a table identifier in the streams namespace. Listing returns an empty list
 * while that namespace is missing; the other lookups go straight to the catalog. Closing this
 * object closes the wrapped catalog, so it owns that catalog.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.util.List;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.hadoop.HadoopCatalog;

/**
 * The Iceberg catalog of the active backend. Each stream has one table in the "streams" namespace.
 */
public class IcebergCatalog implements AutoCloseable {
    public static final Namespace STREAMS_NAMESPACE = Namespace.of("streams");

    private final String backendId;
    private final HadoopCatalog catalog;

    public IcebergCatalog(String backendId, HadoopCatalog catalog) {
        this.backendId = backendId;
        this.catalog = catalog;
    }

    public static TableIdentifier streamsTableIdentifier(String streamId) {
        // For example, stream abc maps to the table streams.stream_abc.
        return TableIdentifier.of(STREAMS_NAMESPACE, "stream_" + streamId);
    }

    public String backendId() {
        return backendId;
    }

    public HadoopCatalog catalog() {
        return catalog;
    }

    public List<TableIdentifier> listTables() {
        // Until the first table is created the namespace is absent, and this returns an empty list
        // instead of asking the catalog to list it.
        return catalog.namespaceExists(STREAMS_NAMESPACE) ? catalog.listTables(STREAMS_NAMESPACE) : List.of();
    }

    public boolean tableExists(TableIdentifier tableIdentifier) {
        return catalog.tableExists(tableIdentifier);
    }

    public Table loadTable(TableIdentifier tableIdentifier) {
        return catalog.loadTable(tableIdentifier);
    }

    @Override
    public void close() throws IOException {
        catalog.close();
    }
}
