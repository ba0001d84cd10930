package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.iceberg.data.Record;

/**
 * A filter applied to each row after the scan, for what Iceberg can't filter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = InMemorySetFilter.class, name = "set")})
public interface InMemoryFilter {
    boolean test(Record record);
}
