package org.zennoren.plugins.securityapp.common.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The fields whose possible values a filter needs.
 */
public record FilterOptionsRequest(@JsonProperty("fields") List<String> fields) {
    public FilterOptionsRequest {
        fields = fields == null ? List.of() : fields;
    }
}
