/*
 * Registers the three event procedure audit event types with the server; each is the prefix
 * security_app:event_procedure: followed by create, update or delete.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class EventProcedureAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security_app:event_procedure:";
    public static final String EVENT_PROCEDURE_CREATE = PREFIX + "create";
    public static final String EVENT_PROCEDURE_UPDATE = PREFIX + "update";
    public static final String EVENT_PROCEDURE_DELETE = PREFIX + "delete";

    @Override
    public Set<String> auditEventTypes() {
        return Set.of(EVENT_PROCEDURE_CREATE, EVENT_PROCEDURE_UPDATE, EVENT_PROCEDURE_DELETE);
    }
}
