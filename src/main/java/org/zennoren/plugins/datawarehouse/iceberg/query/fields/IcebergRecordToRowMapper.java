/*
 * Turns Iceberg records into DataWarehouseRow maps keyed by field name, using column names taken
 * once from the latest registered schema. The one-argument map copies every column. The field-list
 * variant reads requested fields from columns first. If any requested name is not a column, it
 * falls back to fields decoded from the JSON IndexDocument stored in the raw column. It then fills
 * in the remaining columns except raw and raw_original_source.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.fields;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.data.Record;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergSchemaRegistry;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcebergRecordToRowMapper {

    private static final Logger LOG = LoggerFactory.getLogger(IcebergRecordToRowMapper.class);

    private final ObjectMapper objectMapper;

    private final Set<String> icebergFieldNames;

    @Inject
    public IcebergRecordToRowMapper(final IcebergFieldsProvider icebergFieldsProvider,
                                    final ObjectMapper objectMapper) {

        // Snapshot of the latest schema's column names at construction time, so later schema
        // changes are not seen by this instance.
        this.icebergFieldNames = Collections.unmodifiableSet(new HashSet<>(icebergFieldsProvider.icebergFields(IcebergSchemaRegistry.getLatestSchema())));
        this.objectMapper = objectMapper;
    }

    public DataWarehouseRow map(final Record record) {

        final Map<String, Object> dwMessage = new HashMap<>();
        // Every schema column is copied, including raw and null values.
        icebergFieldNames.forEach(icebergFieldName -> dwMessage.put(icebergFieldName, record.getField(icebergFieldName)));

        return new DataWarehouseRow(dwMessage);
    }

    public DataWarehouseRow map(final Record record, final List<String> fieldNames) {

        // Raw is decoded only when at least one requested name is not a schema column; for
        // example, fields [timestamp, source] that are both columns skip the decode.
        final boolean needsDataStoredInRawMessageColumn = !icebergFieldNames.containsAll(fieldNames);
        // When "message" is requested, the decoded document's message is merged into the raw field
        // map.
        final Map<String, Object> rawFields = needsDataStoredInRawMessageColumn ? retrieveRawMessageFields(record, fieldNames.contains("message")) : Map.of();

        final Map<String, Object> message = new HashMap<>();
        for (String fieldName : fieldNames) {
            message.put(fieldName, getFieldValue(fieldName, record, rawFields));
        }

        //adding remaining iceberg fields
        for (String icebergFieldName : icebergFieldNames) {
            if (!icebergFieldName.equals("raw") && !icebergFieldName.equals("raw_original_source")) {
                // putIfAbsent keeps requested values, including raw fallbacks, over plain column
                // values.
                message.putIfAbsent(icebergFieldName, record.getField(icebergFieldName));
            }
        }

        return new DataWarehouseRow(message);
    }

    /**
     * Any failure yields an empty map and a debug log with the record id, so requested non-column
     * fields then come out null. Failures include a missing or non-ByteBuffer raw value and
     * unparsable JSON.
     */
    private Map<String, Object> retrieveRawMessageFields(final Record record, final boolean messageFieldRequested) {
        try {
            // array() requires a heap buffer with an accessible backing array; otherwise it throws
            // and lands in the catch.
            final IndexDocument indexDocument = objectMapper.readValue(((ByteBuffer) record.getField("raw")).array(), IndexDocument.class);
            if (messageFieldRequested) {
                // Copied before adding message so the document's own field map is left unchanged.
                final Map<String, Object> fields = new HashMap<>(indexDocument.getFields());
                fields.put("message", indexDocument.getMessage());
                return fields;
            } else {
                return indexDocument.getFields();
            }
        } catch (Exception e) {
            LOG.debug("Could not fetch raw fields for record : " + record.getField("id"));
            return Map.of();
        }
    }

    /**
     * A non-null column value wins, and only null falls back to the raw map, so a name absent from
     * both yields null.
     */
    private Object getFieldValue(final String fieldName, final Record record, final Map<String, Object> rawFields) {
        final Object fieldIcebergColumnValue = record.getField(fieldName);
        if (fieldIcebergColumnValue == null) {
            return rawFields.get(fieldName);
        } else {
            return fieldIcebergColumnValue;
        }
    }
}
