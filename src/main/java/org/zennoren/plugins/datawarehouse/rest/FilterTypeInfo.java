/*
 * Describes the fields that archive retrieval filters may target: each entry pairs a field name
 * with the Java type of its values and two flags, inMemoryFilter and normalizeValue. ALL_FILTERS
 * is a fixed, immutable catalogue keyed by field name, built through the create factories, and the
 * resource's filterable_fields endpoint returns its values.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

public record FilterTypeInfo(@JsonProperty("field_name") String fieldName,
                             @JsonProperty("class") Class<?> clazz,
                             boolean inMemoryFilter,
                             boolean normalizeValue) {

    /**
     * Only the two Collection-typed entries set inMemoryFilter true; streams keeps normalizeValue
     * false, associated_assets true. Map.ofEntries throws on a duplicate key when the class
     * initialises.
     */
    public static final Map<String, FilterTypeInfo> ALL_FILTERS = Map.ofEntries(
            Map.entry("source", create("source", String.class)),
            Map.entry("gl2_source_input", create("gl2_source_input", String.class)),
            Map.entry("streams", create("streams", Collection.class, true, false)),
            Map.entry("user_name", create("user_name", String.class)),
            Map.entry("source_user_name", create("source_user_name", String.class)),
            Map.entry("target_user_name", create("target_user_name", String.class)),
            Map.entry("event_source", create("event_source", String.class)),
            Map.entry("event_source_product", create("event_source_product", String.class)),
            Map.entry("source_ip", create("source_ip", String.class)),
            Map.entry("destination_ip", create("destination_ip", String.class)),
            Map.entry("associated_ip", create("associated_ip", String.class)),
            Map.entry("associated_host", create("associated_host", String.class)),
            Map.entry("associated_mac", create("associated_mac", String.class)),
            Map.entry("associated_assets", create("associated_assets", Collection.class, true, true))
    );

    /**
     * The short form sets inMemoryFilter false and normalizeValue true; every String field in
     * ALL_FILTERS uses it.
     */
    public static FilterTypeInfo create(String fieldName, Class<?> clazz) {
        return new FilterTypeInfo(fieldName, clazz, false, true);
    }

    public static FilterTypeInfo create(String fieldName, Class<?> clazz, boolean inMemoryFilter, boolean normalizeValue) {
        return new FilterTypeInfo(fieldName, clazz, inMemoryFilter, normalizeValue);
    }
}
