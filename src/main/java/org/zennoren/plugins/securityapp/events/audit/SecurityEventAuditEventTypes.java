/*
 * Declares the audit event type names for security event changes, each being the shared prefix
 * plus an action. auditEventTypes hands all five names to the audit system, and the endpoints of
 * SecurityEventResource name them in their audit annotations.
 */
package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class SecurityEventAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security_app:security_event:";
    public static final String SECURITY_EVENT_CREATE = PREFIX + "create";
    public static final String SECURITY_EVENT_UPDATE = PREFIX + "update";
    public static final String SECURITY_EVENT_OWNER_BULK_UPDATE = PREFIX + "owner_bulk_update";
    public static final String SECURITY_EVENT_STATUS_BULK_UPDATE = PREFIX + "status_bulk_update";
    public static final String SECURITY_EVENT_NOTES_BULK_UPDATE = PREFIX + "notes_bulk_update";

    @Override
    public Set<String> auditEventTypes() {
        // Set.of throws on duplicate elements, so every constant must stay distinct, and a new
        // constant counts only once it is listed here too.
        return Set.of(SECURITY_EVENT_CREATE, SECURITY_EVENT_UPDATE, SECURITY_EVENT_OWNER_BULK_UPDATE,
                SECURITY_EVENT_STATUS_BULK_UPDATE, SECURITY_EVENT_NOTES_BULK_UPDATE);
    }
}
