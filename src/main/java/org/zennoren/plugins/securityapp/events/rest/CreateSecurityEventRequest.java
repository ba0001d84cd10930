/*
 * Carries the JSON body for creating a security event record: the event id, plus the status, notes
 * and owner the record should get.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

public record CreateSecurityEventRequest(@JsonProperty("event_id") String eventId,
                                         @JsonProperty("status") SecurityEvent.Status status,
                                         @JsonProperty("notes") String notes,
                                         @JsonProperty("owner") String owner) implements SecurityEventRequest {
}
