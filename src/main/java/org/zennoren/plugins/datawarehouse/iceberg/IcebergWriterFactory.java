package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.deletes.EqualityDeleteWriter;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.encryption.EncryptedOutputFile;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FanoutDataWriter;
import org.apache.iceberg.io.FileWriterFactory;
import org.apache.iceberg.io.OutputFileFactory;
import org.apache.iceberg.parquet.Parquet;

public final class IcebergWriterFactory {
    private IcebergWriterFactory() {
    }

    /**
     * A writer that keeps one open data file per partition and rolls files at the target size.
     */
    public static FanoutDataWriter<GenericRecord> createFanoutWriter(Table table, long targetFileSizeBytes) {
        final OutputFileFactory fileFactory = OutputFileFactory.builderFor(table, 0, 0).format(FileFormat.PARQUET).build();
        return new FanoutDataWriter<>(new ParquetDataWriterFactory(table), fileFactory, table.io(), targetFileSizeBytes);
    }

    /**
     * Parquet data files of the table's schema; the Data Warehouse writes no delete files.
     */
    private record ParquetDataWriterFactory(Table table) implements FileWriterFactory<GenericRecord> {
        @Override
        public DataWriter<GenericRecord> newDataWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            try {
                return Parquet.writeData(file)
                        .schema(table.schema())
                        .withSpec(spec)
                        .withPartition(partition)
                        .setAll(table.properties())
                        .createWriterFunc(GenericParquetWriter::buildWriter)
                        .overwrite()
                        .build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public EqualityDeleteWriter<GenericRecord> newEqualityDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            throw new UnsupportedOperationException("The Data Warehouse writes no delete files");
        }

        @Override
        public PositionDeleteWriter<GenericRecord> newPositionDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            throw new UnsupportedOperationException("The Data Warehouse writes no delete files");
        }
    }
}
