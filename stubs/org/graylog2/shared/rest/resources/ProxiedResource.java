// Stand-in for the host's base of resources that call the server API for the user: the caller's credentials.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.core.HttpHeaders;

public abstract class ProxiedResource extends RestResource {
    /**
     * The request's Authorization header (the runner's users sign in with HTTP Basic), or null without one.
     */
    public static String authenticationToken(HttpHeaders httpHeaders) {
        return httpHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
    }
}
