// Stand-in for the host's base of REST resources: the request's Shiro subject and its permission checks.
package org.graylog2.shared.rest.resources;

import jakarta.ws.rs.ForbiddenException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.database.users.User;

public abstract class RestResource {

    protected Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    protected boolean isPermitted(String permission, String instanceId) {
        return getSubject().isPermitted(permission + ":" + instanceId);
    }

    protected boolean isPermitted(String permission) {
        return getSubject().isPermitted(permission);
    }

    protected void checkPermission(String permission, String instanceId) {
        if (!isPermitted(permission, instanceId)) {
            throw new ForbiddenException("Not authorized to access resource id <" + instanceId + ">");
        }
    }

    protected void checkPermission(String permission) {
        if (!isPermitted(permission)) {
            throw new ForbiddenException("Not authorized");
        }
    }

    /**
     * The signed-in user; the runner's users are known by name only.
     */
    protected User getCurrentUser() {
        final Object principal = getSubject().getPrincipal();
        return principal == null ? null : principal::toString;
    }
}
