/*
 * JSON body of the retrieval endpoint: stream_ids names the streams, inclusion_type picks the
 * filter mode, and optional field_filters holds the field filters, which the resource caps at
 * three.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;

public record RetrievalBulkRequest(@JsonProperty("stream_ids") Set<String> streamIds,
                                   @JsonProperty("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType,
                                   @JsonProperty("field_filters") Optional<Set<RetrievalFilter>> retrievalFieldFilters) {
}
