package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.ArrayList;
import java.util.List;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.types.Types;

/**
 * The schema of the stream tables: the message's id, time, raw document and the fields kept as
 * columns for filtering. Tables are partitioned by the hour of the timestamp.
 */
public final class IcebergSchemaRegistry {
    /**
     * Text fields of the message copied into columns of the same name.
     */
    public static final List<String> ADDITIONAL_FIELDS = List.of("gl2_source_input", "user_name", "source_user_name",
            "target_user_name", "event_source", "event_source_product", "source_ip", "destination_ip",
            "associated_ip", "associated_host", "associated_mac");

    private static final Schema SCHEMA = createSchema();

    private IcebergSchemaRegistry() {
    }

    private static Schema createSchema() {
        final List<Types.NestedField> columns = new ArrayList<>(List.of(
                Types.NestedField.required(1, "id", Types.StringType.get()),
                Types.NestedField.required(2, "timestamp", Types.TimestampType.withZone()),
                Types.NestedField.optional(3, "raw", Types.BinaryType.get()),
                Types.NestedField.optional(4, "indexed", Types.BooleanType.get()),
                Types.NestedField.optional(5, "source", Types.StringType.get()),
                Types.NestedField.optional(6, "streams", Types.ListType.ofOptional(7, Types.StringType.get()))));
        int id = 8;
        for (String field : ADDITIONAL_FIELDS) {
            columns.add(Types.NestedField.optional(id++, field, Types.StringType.get()));
        }
        columns.add(Types.NestedField.optional(id, "associated_assets", Types.ListType.ofOptional(id + 1, Types.StringType.get())));
        return new Schema(columns);
    }

    public static Schema getLatestSchema() {
        return SCHEMA;
    }

    public static PartitionSpec getPartitionSpec(Schema schema) {
        return PartitionSpec.builderFor(schema).hour("timestamp").build();
    }
}
