package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An investigation as listed beside a security event.
 */
public record InvestigationListItem(@JsonProperty("id") String id,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("status") String status) {
}
