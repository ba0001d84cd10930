/*
 * Gives read access to the stream tables of one Iceberg catalog: size estimates from scan
 * planning, a filtered stream of rows, and the conversion of a row back into an indexable message.
 * The catalog is passed in through the assisted-inject factory, so each reader stays bound to the
 * catalog it was created with, while the JSON mapper is injected. Estimates and reads load the
 * table afresh on each call. toIndexable expects records that carry the raw and id columns, such
 * as those returned by readArchive.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.util.ByteBuffers;
import org.graylog2.indexer.messages.Indexable;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * Reads the tables of one catalog: size estimates, archive rows and their conversion for indexing.
 */
public class DataWarehouseReader {
    private final IcebergCatalog catalog;
    private final ObjectMapper objectMapper;

    @Inject
    public DataWarehouseReader(@Assisted IcebergCatalog catalog, ObjectMapper objectMapper) {
        this.catalog = catalog;
        this.objectMapper = objectMapper;
    }

    public boolean hasTable(TableIdentifier tableIdentifier) {
        return catalog.tableExists(tableIdentifier);
    }

    /**
     * Rows, bytes and files of the data files that may hold rows matching the filter.
     */
    public SizeEstimate estimateTimeRange(String archiveName, TableIdentifier tableIdentifier, IcebergFilter filter) throws IOException {
        final Table table = catalog.loadTable(tableIdentifier);
        // The sums come from data file metadata only, so no rows are read. A file is counted whole
        // even if only some of its rows match: for two files of 1,000 and 500 rows with one
        // matching row each, the estimate is 1,500 rows in 2 files.
        long rows = 0, bytes = 0, files = 0;
        // try-with-resources closes the planning iterable, which can hold manifest readers open.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(filter.toExpression()).planFiles()) {
            for (FileScanTask task : tasks) {
                rows += task.file().recordCount();
                bytes += task.file().fileSizeInBytes();
                files++;
            }
        }
        return new SizeEstimate(archiveName, tableIdentifier, rows, bytes, files);
    }

    /**
     * The rows matching the Iceberg filter, then the in-memory filters: all of them, or any of them under OR.
     */
    public CloseableIterable<Record> readArchive(TableIdentifier tableIdentifier, DataWarehouseFilter filter) throws IOException {
        // The generic reader applies the Iceberg expression; conditions it can't express are
        // checked in memory below.
        final CloseableIterable<Record> rows = IcebergGenerics.read(catalog.loadTable(tableIdentifier))
                .where(filter.icebergFilter().toExpression())
                .build();
        // With no in-memory filters the operator plays no part, and the rows are returned
        // unwrapped.
        if (filter.inMemoryFilters().isEmpty()) {
            return rows;
        }
        // The operator is checked for each row, and any value other than OR, null included, means
        // AND. For example, with filters A and B, a row passing only A is kept under OR and
        // dropped otherwise.
        return CloseableIterable.filter(rows, row -> filter.operator() == RetrievalFilter.Operator.OR
                ? filter.inMemoryFilters().stream().anyMatch(inMemoryFilter -> inMemoryFilter.test(row))
                : filter.inMemoryFilters().stream().allMatch(inMemoryFilter -> inMemoryFilter.test(row)));
    }

    /**
     * The message of a row's raw index document, with the row's id.
     */
    public Indexable toIndexable(Record record) throws IOException {
        // The raw column holds the message's index document as JSON bytes; the mapper throws
        // IOException if they don't form a valid document.
        final IndexDocument document = objectMapper.readValue(ByteBuffers.toByteArray((ByteBuffer) record.getField("raw")), IndexDocument.class);
        // The copy leaves the document's own map untouched, and the four puts below overwrite any
        // field with the same name.
        final Map<String, Object> fields = new HashMap<>(document.getFields());
        fields.put("message", document.getMessage());
        fields.put("source", document.getSource());
        fields.put("timestamp", document.getTimestamp());
        fields.put("streams", document.getStreams());
        // The id comes from the row's id column, not from the document.
        return new RestoredMessage((String) record.getField("id"), fields);
    }

    private record RestoredMessage(String getId, Map<String, Object> toDocument) implements Indexable {
    }

    /**
     * Callers pass only the catalog; Guice supplies the mapper.
     */
    public interface Factory {
        DataWarehouseReader create(IcebergCatalog catalog);
    }
}
