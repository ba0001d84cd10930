package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.parquet.Parquet;

public final class IcebergReaderFactory {
    private IcebergReaderFactory() {
    }

    /**
     * The rows of the task's data file, read with the given schema. Row groups that can't match
     * the task's residual filter are skipped; the rows read are not filtered one by one.
     */
    public static CloseableIterable<GenericRecord> openIcebergFile(Table table, Schema schema, FileScanTask task) {
        return Parquet.read(table.io().newInputFile(task.file().location()))
                .project(schema)
                .split(task.start(), task.length())
                .filter(task.residual())
                .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema))
                .build();
    }
}
