/*
 * Declares the read and edit permissions for event procedures, each paired with a description, to
 * the server's plugin permissions.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class EventProcedurePermissions implements PluginPermissions {
    public static final String EVENT_PROCEDURES_READ = "event_procedures:read";
    public static final String EVENT_PROCEDURES_EDIT = "event_procedures:edit";

    @Override
    public Set<Permission> permissions() {
        return Set.of(Permission.create(EVENT_PROCEDURES_READ, "Read event procedures"),
                Permission.create(EVENT_PROCEDURES_EDIT, "Edit event procedures"));
    }
}
