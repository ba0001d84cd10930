package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.io.FanoutDataWriter;

public final class IcebergWriterFactory {
    private IcebergWriterFactory() {
    }

    /**
     * A writer that keeps one open data file per partition and rolls files at the target size.
     */
    public static FanoutDataWriter<GenericRecord> createFanoutWriter(Table table, long targetFileSizeBytes) {
        throw new UnsupportedOperationException("Writing data files is not available yet");
    }
}
