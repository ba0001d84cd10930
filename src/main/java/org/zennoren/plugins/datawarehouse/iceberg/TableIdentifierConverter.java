/*
 * Jackson converters between an Iceberg TableIdentifier and its dotted text: ToString is used when
 * writing and FromString when reading, so a stored identifier round-trips through toString and
 * TableIdentifier.parse.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.util.StdConverter;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Table identifiers are stored as their dotted text, e.g. "streams.stream_abc".
 */
public final class TableIdentifierConverter {
    /**
     * The class only groups the two nested converters, and the private constructor keeps it from
     * being instantiated.
     */
    private TableIdentifierConverter() {
    }

    public static class ToString extends StdConverter<TableIdentifier, String> {
        @Override
        public String convert(TableIdentifier value) {
            return value.toString();
        }
    }

    public static class FromString extends StdConverter<String, TableIdentifier> {
        @Override
        public TableIdentifier convert(String value) {
            return TableIdentifier.parse(value);
        }
    }
}
