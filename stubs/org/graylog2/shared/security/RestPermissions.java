// Stand-in for the host's permission names that plug-ins check.
package org.graylog2.shared.security;

public final class RestPermissions {
    public static final String STREAMS_READ = "streams:read";
    public static final String STREAMS_EDIT = "streams:edit";

    private RestPermissions() {
    }
}
