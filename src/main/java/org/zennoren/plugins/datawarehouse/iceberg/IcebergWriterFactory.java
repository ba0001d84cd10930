/*
 * Writes Iceberg data files in Parquet. It offers a fanout writer for appending rows by partition,
 * the table's target file size, and a rewrite that copies the rows a predicate keeps from existing
 * files into new files. Both write paths go through ParquetDataWriterFactory, which creates only
 * data writers. The files produced are returned without being committed, so they become part of
 * the table only when the caller commits them.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StructLike;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.deletes.EqualityDeleteWriter;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.encryption.EncryptedOutputFile;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FanoutDataWriter;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileWriterFactory;
import org.apache.iceberg.io.OutputFileFactory;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.util.PropertyUtil;

public final class IcebergWriterFactory {
    private IcebergWriterFactory() {
    }

    /**
     * A writer that keeps one open data file per partition and rolls files at the target size; the
     * Parquet properties given win over the table's.
     */
    public static FanoutDataWriter<GenericRecord> createFanoutWriter(Table table, long targetFileSizeBytes, Map<String, String> parquetProperties) {
        // The partition and task ids are fixed at 0; they only feed into the generated file names.
        final OutputFileFactory fileFactory = OutputFileFactory.builderFor(table, 0, 0).format(FileFormat.PARQUET).build();
        return new FanoutDataWriter<>(new ParquetDataWriterFactory(table, parquetProperties), fileFactory, table.io(), targetFileSizeBytes);
    }

    /**
     * The table's own target file size.
     */
    public static long targetFileSize(Table table) {
        // Falls back to Iceberg's default when the table doesn't set the property.
        return PropertyUtil.propertyAsLong(table.properties(), TableProperties.WRITE_TARGET_FILE_SIZE_BYTES,
                TableProperties.WRITE_TARGET_FILE_SIZE_BYTES_DEFAULT);
    }

    /**
     * Writes the rows of the data files that the filter keeps into new, uncommitted data files of
     * the target size, by partition.
     */
    public static List<DataFile> rewriteRows(Table table, Collection<DataFile> files, Predicate<Record> keep,
                                             long targetFileSizeBytes) throws IOException {
        final Schema schema = table.schema();
        // The key and the wrapper are reused for every row, and partition() overwrites the key in
        // place before each write.
        final PartitionKey partitionKey = new PartitionKey(table.spec(), schema);
        // The wrapper converts the record's Java values, such as timestamps, into Iceberg's
        // internal form, which the hour transform needs.
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(schema.asStruct());
        // No Parquet overrides are passed, so the table's own properties apply.
        final FanoutDataWriter<GenericRecord> writer = createFanoutWriter(table, targetFileSizeBytes, Map.of());
        // Closing the writer flushes and closes its open files. result() is called only after this
        // block because it needs a closed writer.
        try (writer) {
            for (DataFile file : files) {
                // Each file is read whole with the current schema, with no split or residual
                // filter, so every row reaches the predicate.
                try (CloseableIterable<GenericRecord> rows = Parquet.read(table.io().newInputFile(file.location()))
                        .project(schema)
                        .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(schema, fileSchema))
                        .build()) {
                    for (GenericRecord row : rows) {
                        if (keep.test(row)) {
                            // For example, a row stamped 10:30 UTC falls into the 10:00 hour
                            // partition, and rows from different hours go to different open files.
                            partitionKey.partition(recordWrapper.wrap(row));
                            writer.write(row, table.spec(), partitionKey);
                        }
                    }
                }
            }
        }
        // If the predicate keeps no row, no file is written and the list is empty.
        return writer.result().dataFiles();
    }

    /**
     * Parquet data files of the table's schema; the Data Warehouse writes no delete files.
     */
    private record ParquetDataWriterFactory(Table table, Map<String, String> parquetProperties) implements FileWriterFactory<GenericRecord> {
        /**
         * Table properties are applied first and the given Parquet properties second, so for a key
         * set in both the given value wins. overwrite replaces any file already at the generated
         * path.
         */
        @Override
        public DataWriter<GenericRecord> newDataWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            try {
                return Parquet.writeData(file)
                        .schema(table.schema())
                        .withSpec(spec)
                        .withPartition(partition)
                        .setAll(table.properties())
                        .setAll(parquetProperties)
                        .createWriterFunc(GenericParquetWriter::buildWriter)
                        .overwrite()
                        .build();
            } catch (IOException e) {
                // This interface method can't throw IOException, so the exception is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public EqualityDeleteWriter<GenericRecord> newEqualityDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            // Any request for a delete writer fails at once.
            throw new UnsupportedOperationException("The Data Warehouse writes no delete files");
        }

        @Override
        public PositionDeleteWriter<GenericRecord> newPositionDeleteWriter(EncryptedOutputFile file, PartitionSpec spec, StructLike partition) {
            throw new UnsupportedOperationException("The Data Warehouse writes no delete files");
        }
    }
}
