package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Loads a stream's table, creating it (and its namespace) on first use. The file-system catalog keeps no
 * namespace properties, so the namespace metadata goes into the table's properties.
 */
public class IcebergTableProvider {
    public synchronized Table get(IcebergCatalog catalog, TableIdentifier tableIdentifier, NamespaceMetadata namespaceMetadata) {
        if (catalog.tableExists(tableIdentifier)) {
            return catalog.loadTable(tableIdentifier);
        }
        if (!catalog.catalog().namespaceExists(tableIdentifier.namespace())) {
            catalog.catalog().createNamespace(tableIdentifier.namespace());
        }
        final Schema schema = IcebergSchemaRegistry.getLatestSchema();
        return catalog.catalog().createTable(tableIdentifier, schema, IcebergSchemaRegistry.getPartitionSpec(schema),
                namespaceMetadata.toProperties());
    }
}
