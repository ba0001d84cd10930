package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.io.CloseableIterable;

public final class IcebergReaderFactory {
    private IcebergReaderFactory() {
    }

    /**
     * The rows of the task's data file, read with the given schema.
     */
    public static CloseableIterable<GenericRecord> openIcebergFile(Table table, Schema schema, FileScanTask task) {
        throw new UnsupportedOperationException("Reading data files is not available yet");
    }
}
