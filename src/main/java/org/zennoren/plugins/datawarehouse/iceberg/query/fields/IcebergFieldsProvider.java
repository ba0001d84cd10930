package org.zennoren.plugins.datawarehouse.iceberg.query.fields;

import java.util.List;

import org.apache.iceberg.Schema;
import org.apache.iceberg.types.Types;

/**
 * The top-level column names of a table schema.
 */
public class IcebergFieldsProvider {
    public List<String> icebergFields(Schema schema) {
        return schema.columns().stream().map(Types.NestedField::name).toList();
    }
}
