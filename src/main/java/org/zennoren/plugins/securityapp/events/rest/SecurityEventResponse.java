/*
 * Pairs a security event record with the investigations that list it, in the form the read
 * endpoints return.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

public record SecurityEventResponse(@JsonProperty("security_event") SecurityEvent securityEvent,
                                    @JsonProperty("associated_investigations") List<InvestigationListItem> associatedInvestigations) {
    public static SecurityEventResponse create(SecurityEvent securityEvent, List<InvestigationListItem> associatedInvestigations) {
        // create puts an empty list in place of null, so a response made through create never has
        // a null associated_investigations.
        return new SecurityEventResponse(securityEvent, associatedInvestigations == null ? List.of() : associatedInvestigations);
    }
}
