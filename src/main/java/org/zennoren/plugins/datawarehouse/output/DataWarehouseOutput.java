/*
 * For each filtered message, this output looks up the Data Warehouse configurations of the
 * message's streams and converts the message once to an IndexDocument. It measures that document's
 * serialized size and then hands one journal record per enabled stream to
 * DataWarehouseJournalWriter. The configuration lookup runs once per message, and all records of a
 * message share the same document and size.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.outputs.filter.FilteredMessage;
import org.graylog2.outputs.filter.FilteredMessageOutput;
import org.graylog2.plugin.Message;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;

/**
 * The "data-warehouse" message output: each routed message goes into the journal once per stream
 * that is enabled for the Data Warehouse; other streams' messages are dropped.
 */
@Singleton
public class DataWarehouseOutput implements FilteredMessageOutput {
    private final DataWarehouseJournalWriter journalWriter;
    private final DataWarehouseConfigurationService configurationService;
    private final ObjectMapper objectMapper;

    @Inject
    public DataWarehouseOutput(DataWarehouseJournalWriter journalWriter,
                               DataWarehouseConfigurationService configurationService,
                               ObjectMapper objectMapper) {
        this.journalWriter = journalWriter;
        this.configurationService = configurationService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void writeFiltered(List<FilteredMessage> messages) throws Exception {
        for (FilteredMessage filteredMessage : messages) {
            // Only streams that have a stored configuration with the enabled flag set count. A
            // stream with no stored configuration is treated like a disabled one.
            final List<String> enabledStreamIds = configurationService.getByStreamIds(List.copyOf(filteredMessage.streamIds())).stream()
                    .filter(DataWarehouseArchivingConfiguration::enabled)
                    .map(DataWarehouseArchivingConfiguration::streamId)
                    .toList();
            if (enabledStreamIds.isEmpty()) {
                continue;
            }
            final Message message = filteredMessage.message();
            final Instant timestamp = Instant.ofEpochMilli(message.getTimestamp().getMillis());
            // The document lists all of the message's streams, not only the enabled ones, while
            // each record carries a single enabled stream id.
            final IndexDocument indexDocument = toIndexDocument(message, timestamp, List.copyOf(filteredMessage.streamIds()));
            // the size counted by the traffic counters: the document as the journal carries it
            final long size = objectMapper.writeValueAsBytes(indexDocument).length;
            for (String streamId : enabledStreamIds) {
                // A message routed to two enabled streams produces two journal entries with the
                // same message id, document and size. If a write throws, the exception leaves the
                // loop and the rest of the batch is not written.
                journalWriter.write(new DataWarehouseJournalRecordV2(streamId, filteredMessage.indexed(), message.getId(), timestamp, indexDocument, size));
            }
        }
    }

    private static IndexDocument toIndexDocument(Message message, Instant timestamp, List<String> streams) {
        // The fields are copied so that removing entries leaves the message itself unchanged.
        // "message" and "source" become the document's own values. "timestamp" and "_id" are
        // dropped because the timestamp is passed separately and the id travels in the journal
        // record.
        final Map<String, Object> fields = new HashMap<>(message.getFields());
        final Object text = fields.remove("message");
        final Object source = fields.remove("source");
        fields.remove("timestamp");
        fields.remove("_id");
        return new IndexDocument(text == null ? null : text.toString(), source == null ? null : source.toString(),
                timestamp.toString(), streams, fields);
    }
}
