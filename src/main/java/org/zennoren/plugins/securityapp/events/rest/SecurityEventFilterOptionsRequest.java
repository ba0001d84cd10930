package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The fields to list values of (owner, status, event_definition_id), over the last timerange seconds.
 */
public record SecurityEventFilterOptionsRequest(@JsonProperty("fields") List<String> fields,
                                                @JsonProperty("timerange") int timerange) {
}
