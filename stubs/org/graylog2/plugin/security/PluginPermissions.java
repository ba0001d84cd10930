// Stand-in for the host's permissions and built-in roles a plug-in declares.
package org.graylog2.plugin.security;

import java.util.Set;

import org.zennoren.security.authzroles.BuiltinRole;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();

    Set<String> allPermissions();

    Set<BuiltinRole> builtinRoles();
}
