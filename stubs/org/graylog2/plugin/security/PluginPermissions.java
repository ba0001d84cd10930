// Stand-in for the host's permissions and built-in roles a plug-in declares.
package org.graylog2.plugin.security;

import java.util.Set;

import org.zennoren.security.authzroles.BuiltinRole;

public interface PluginPermissions {
    Set<Permission> permissions();

    default Set<Permission> readerBasePermissions() {
        return Set.of();
    }

    default Set<String> allPermissions() {
        return Set.of();
    }

    default Set<BuiltinRole> builtinRoles() {
        return Set.of();
    }
}
