package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A field filter of a retrieval, estimate or preview: the field (one of FilterTypeInfo) and the
 * value it must have.
 */
public record RetrievalFilter(@JsonProperty("field_name") String fieldName,
                              @JsonProperty("value") Object value) {
    /**
     * How several field filters are joined.
     */
    public enum Operator {
        AND, OR
    }
}
