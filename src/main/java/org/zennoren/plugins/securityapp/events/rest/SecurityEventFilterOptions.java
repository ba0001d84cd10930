package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The values that stored records hold for each asked field; a field not asked for is null.
 */
public record SecurityEventFilterOptions(@JsonProperty("_id") String id,
                                         @JsonProperty("owner") Set<String> owner,
                                         @JsonProperty("event_definition_id") Set<String> eventDefinitionId,
                                         @JsonProperty("status") Set<String> status) {
}
