package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Set;

import org.apache.iceberg.data.Record;

/**
 * Matches rows whose list field holds at least one of the values.
 */
public record InMemorySetFilter(@JsonProperty("field_name") String fieldName,
                                @JsonProperty("values") Set<Object> values) implements InMemoryFilter {
    @Override
    public boolean test(Record record) {
        return record.getField(fieldName) instanceof Collection<?> present && present.stream().anyMatch(values::contains);
    }
}
