package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * What a request gives a new security event record.
 */
public interface SecurityEventRequest {
    SecurityEvent.Status status();

    String notes();

    String owner();
}
