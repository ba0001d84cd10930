// Stand-in for the host's list of the permissions a plug-in adds.
package org.graylog2.plugin.security;

import java.util.Set;

public interface PluginPermissions {
    Set<Permission> permissions();
}
