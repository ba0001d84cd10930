/*
 * Declares three audit event type names for notification create, update and delete, each under one
 * shared prefix, and reports all three as the plug-in's audit types.
 */
package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class SecurityEventNotificationAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security_app:security_event_notification:";
    public static final String NOTIFICATION_CREATE = PREFIX + "create";
    public static final String NOTIFICATION_UPDATE = PREFIX + "update";
    public static final String NOTIFICATION_DELETE = PREFIX + "delete";

    @Override
    public Set<String> auditEventTypes() {
        return Set.of(NOTIFICATION_CREATE, NOTIFICATION_UPDATE, NOTIFICATION_DELETE);
    }
}
