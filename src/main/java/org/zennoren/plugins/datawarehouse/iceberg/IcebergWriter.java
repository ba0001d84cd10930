/*
 * Turns journal records into rows of per-stream Iceberg tables and commits them as appended data
 * files. write maps each record's stream to a table, opens a channel (table plus fanout writer)
 * the first time that table is seen, fills a GenericRecord and hands it to the writer with its
 * partition key. flush closes every open writer, commits its data files to its table, then starts
 * a fresh channel map. Records are only committed by flush, since close does nothing but log.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.DataWriteResult;
import org.apache.iceberg.io.FanoutDataWriter;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalRecord;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalRecordV2;
import org.zennoren.plugins.datawarehouse.output.JournalRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergWriter implements AutoCloseable{
    private static final Logger LOG = LoggerFactory.getLogger(IcebergWriter.class);
    /**
     * One channel per destination table, opened lazily by write; flush swaps in a new map rather
     * than clearing it, and volatile publishes the new reference.
     */
    private volatile HashMap<TableIdentifier, IcebergChannel> openChannels;
    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;
    private final ObjectMapper objectMapper;
    private final long icebergTargetFileSizeBytes;
    private final Map<String, String> parquetProperties;

    public IcebergWriter(IcebergCatalog catalog, IcebergTableProvider tableProvider, ObjectMapper objectMapper, long icebergTargetFileSizeBytes,
                         long parquetRowGroupSizeBytes, long parquetPageSizeBytes) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;
        this.openChannels = new HashMap<>();
        this.objectMapper = objectMapper;
        this.icebergTargetFileSizeBytes = icebergTargetFileSizeBytes;
        // Built once as an immutable map and passed to every fanout writer that acquireChannel
        // creates.
        this.parquetProperties = Map.of(TableProperties.PARQUET_ROW_GROUP_SIZE_BYTES, String.valueOf(parquetRowGroupSizeBytes),
                TableProperties.PARQUET_PAGE_SIZE_BYTES, String.valueOf(parquetPageSizeBytes));
    }

    public void flush() {
        LOG.debug("Flushing tables: {}", openChannels);
        openChannels.values().forEach(
                channel ->
                {
                    try {
                        // The writer must be closed before result() so its files are finished and
                        // listed; an IOException aborts the loop, leaving later channels
                        // uncommitted and openChannels unchanged.
                        channel.writer.close();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    final AppendFiles appendFiles = channel.table.newAppend();
                    final DataWriteResult result = channel.writer.result();
                    LOG.debug("Result data files: {}", result.dataFiles());
                    result.dataFiles().forEach(appendFiles::appendFile);
                    try {
                        // One append commit per table; if the table no longer exists the files
                        // stay uncommitted and a warning is logged, while other commit failures
                        // propagate.
                        appendFiles.commit();
                    } catch (NoSuchTableException ignored) {
                        LOG.warn("Table <{}> got dropped by a full delete in Graylog. Ignoring failing commit.", channel.table.name());
                    }
                }
        );
        // The closed writers are dropped, so the next write for any stream reacquires its table
        // and a new writer.
        this.openChannels = new HashMap<>();
    }

    public void write(JournalRecord journalRecord)
    {
        TableIdentifier tableIdentifier = IcebergCatalog.streamsTableIdentifier(journalRecord.streamId());
        // The first record for a stream since the last flush opens the channel; later records
        // reuse it.
        IcebergChannel icebergChannel = openChannels.computeIfAbsent(tableIdentifier, this::acquireChannel);

        // create new iceberg Record
        Schema schema = icebergChannel.table.schema();
        GenericRecord record = GenericRecord.create(schema);

        record.setField("id", journalRecord.messageId());
        record.setField("timestamp", journalRecord.timestamp().atOffset(ZoneOffset.UTC));

        // V1 records store only the raw message bytes; V2 records store the index document's JSON
        // as raw plus extracted, lower-cased fields. Other JournalRecord types get only id,
        // timestamp and indexed.
        if (journalRecord instanceof DataWarehouseJournalRecord recordV1) {
            record.setField("raw", ByteBuffer.wrap(recordV1.message()));
        } else if (journalRecord instanceof DataWarehouseJournalRecordV2 recordV2) {
            // we add additional fields from the index document to the iceberg record
            try {
                IndexDocument indexDocument = recordV2.indexDocument();
                record.setField("raw", ByteBuffer.wrap(objectMapper.writeValueAsBytes(indexDocument)));

                record.setField("source", IcebergUtils.normalizeToLowerCase(indexDocument.getSource()));
                record.setField("streams", indexDocument.getStreams());
                final Map<String, Object> fields = indexDocument.getFields();
                // Only additional fields present in the document are set; the rest stay null.
                IcebergSchemaRegistry.ADDITIONAL_FIELDS.forEach(field -> {
                    if (fields.containsKey(field)) {
                        record.setField(field, IcebergUtils.normalizeToLowerCase(fields.get(field)));
                    }
                });
                if (fields.get("associated_assets") instanceof Collection<?> assets) {
                    record.setField("associated_assets", IcebergUtils.normalizeToLowerCase(assets));
                }
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }

        record.setField("indexed", journalRecord.indexed());

        // create a partition key for the record and write
        final PartitionSpec partitionSpec = icebergChannel.table.spec();
        final PartitionKey partitionKey = new PartitionKey(partitionSpec, schema);
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(schema.asStruct());
        // The wrapper converts Java values such as OffsetDateTime into Iceberg's internal form so
        // partition transforms can read them; partition() fills the key in place.
        partitionKey.partition(recordWrapper.wrap(record));

        icebergChannel.writer.write(record, partitionSpec, partitionKey);
    }

    @Override
    public void close() throws Exception
    {
        // Records written since the last flush are not committed here.
        LOG.debug("Closing Iceberg writer");
    }

    record IcebergChannel(Table table, FanoutDataWriter<GenericRecord> writer) { }

    private IcebergChannel acquireChannel(TableIdentifier tableIdentifier)
    {
        // Namespace metadata carries the catalog's backend id into the table provider; the writer
        // uses the configured target file size and Parquet properties.
        final NamespaceMetadata namespaceMetadata = new NamespaceMetadata(catalog.backendId());
        LOG.debug("Acquiring Iceberg channel for table <{}> ({})", tableIdentifier, namespaceMetadata);
        Table table = tableProvider.get(catalog, tableIdentifier, namespaceMetadata);
        return new IcebergChannel(table, IcebergWriterFactory.createFanoutWriter(table, icebergTargetFileSizeBytes, parquetProperties));
    }
}
