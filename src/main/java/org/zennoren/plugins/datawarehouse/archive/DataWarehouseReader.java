package org.zennoren.plugins.datawarehouse.archive;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.graylog2.indexer.messages.Indexable;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;

/**
 * Reads the tables of one catalog: size estimates, archive rows and their conversion for indexing.
 */
public class DataWarehouseReader {
    private final IcebergCatalog catalog;

    @Inject
    public DataWarehouseReader(@Assisted IcebergCatalog catalog) {
        this.catalog = catalog;
    }

    public boolean hasTable(TableIdentifier tableIdentifier) {
        return catalog.tableExists(tableIdentifier);
    }

    /**
     * Rows, bytes and files of the data files that may hold rows matching the filter.
     */
    public SizeEstimate estimateTimeRange(String archiveName, TableIdentifier tableIdentifier, IcebergFilter filter) throws IOException {
        final Table table = catalog.loadTable(tableIdentifier);
        long rows = 0, bytes = 0, files = 0;
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(filter.toExpression()).planFiles()) {
            for (FileScanTask task : tasks) {
                rows += task.file().recordCount();
                bytes += task.file().fileSizeInBytes();
                files++;
            }
        }
        return new SizeEstimate(archiveName, tableIdentifier, rows, bytes, files);
    }

    public CloseableIterable<Record> readArchive(TableIdentifier tableIdentifier, DataWarehouseFilter filter) throws IOException {
        throw new UnsupportedOperationException("Archive reading is not available yet");
    }

    public Indexable toIndexable(Record record) throws IOException {
        throw new UnsupportedOperationException("Archive reading is not available yet");
    }

    public interface Factory {
        DataWarehouseReader create(IcebergCatalog catalog);
    }
}
