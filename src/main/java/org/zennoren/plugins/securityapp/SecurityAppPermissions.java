/*
 * Declares the read and edit permissions for security events to the server, each paired with a
 * description.
 */
package org.zennoren.plugins.securityapp;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class SecurityAppPermissions implements PluginPermissions {
    public static final String SECURITY_EVENTS_READ = "security_events:read";
    public static final String SECURITY_EVENTS_EDIT = "security_events:edit";

    @Override
    public Set<Permission> permissions() {
        return Set.of(Permission.create(SECURITY_EVENTS_READ, "Read security events"),
                Permission.create(SECURITY_EVENTS_EDIT, "Create and edit security events"));
    }
}
