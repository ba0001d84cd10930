// Stand-in for the host's built-in role: a name, a description and its permissions.
package org.zennoren.security.authzroles;

import java.util.Set;

public record BuiltinRole(String name, String description, Set<String> permissions) {
    public static BuiltinRole create(String name, String description, Set<String> permissions) {
        return new BuiltinRole(name, description, permissions);
    }
}
