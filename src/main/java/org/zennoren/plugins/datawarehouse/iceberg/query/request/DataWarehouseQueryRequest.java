/*
 * Immutable preview query request deserialized from JSON, with unknown properties ignored and
 * stream_id required. The accessors for limit, inclusion type and operator replace absent values
 * with defaults. The other annotated accessors return the component as is.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseQueryRequest(@JsonProperty("timerange") TimeRange timerange,
                                        @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType,
                                        @JsonProperty("field_filters") Set<RetrievalFilter> retrievalFieldFilters,
                                        @JsonProperty("fields") List<String> fields,
                                        @JsonProperty("search_after") SearchAfter searchAfter,
                                        @JsonProperty(value = "stream_id", required = true) String streamId,
                                        @JsonProperty("limit") int limit,
                                        @JsonProperty("timeout") Long timeout,
                                        @JsonProperty("operator") RetrievalFilter.Operator operator) {
    /**
     * An absent or zero limit becomes 10, and negative values pass through unchanged.
     */
    public int limit() {
        return limit == 0 ? 10 : limit;
    }

    /**
     * A missing inclusion_type defaults to BOTH.
     */
    public IcebergFilter.InclusionType inclusionType() {
        return inclusionType == null ? IcebergFilter.InclusionType.BOTH : inclusionType;
    }

    /**
     * A missing operator defaults to AND.
     */
    public RetrievalFilter.Operator operator() {
        return operator == null ? RetrievalFilter.Operator.AND : operator;
    }

    @JsonProperty("timerange")
    public TimeRange timerange() {
        return timerange;
    }

    @JsonProperty("field_filters")
    public Set<RetrievalFilter> retrievalFieldFilters() {
        return retrievalFieldFilters;
    }

    @JsonProperty("fields")
    public List<String> fields() {
        return fields;
    }

    @JsonProperty("search_after")
    public SearchAfter searchAfter() {
        return searchAfter;
    }

    @JsonProperty(value = "stream_id", required = true)
    public String streamId() {
        return streamId;
    }

    /**
     * Stays null when absent, with no default applied here.
     */
    @JsonProperty("timeout")
    public Long timeout() {
        return timeout;
    }

}
