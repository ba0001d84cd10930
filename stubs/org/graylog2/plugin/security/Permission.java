// Stand-in for the host's description of a permission a plug-in declares.
package org.graylog2.plugin.security;

public record Permission(String permission, String description) {
    public static Permission create(String permission, String description) {
        return new Permission(permission, description);
    }
}
