// Stand-in for the host's REST layer: JSON through the host ObjectMapper, HTTP Basic users from the settings, Shiro checks.
package org.zennoren.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.SimpleRole;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.LoggerFactory;

final class Rest {
    private Rest() {
    }

    /**
     * Users come from settings of the form {@code user.NAME=PASSWORD PERMISSION...}.
     */
    static SecurityManager securityManager(Properties settings) {
        final SimpleAccountRealm realm = new SimpleAccountRealm("settings") {
            {
                setRolePermissionResolver(roleName -> getRole(roleName).getPermissions());
                for (String key : settings.stringPropertyNames()) {
                    if (key.startsWith("user.")) {
                        final String name = key.substring("user.".length());
                        final String[] parts = settings.getProperty(key).trim().split("\\s+");
                        final SimpleRole role = new SimpleRole(name);
                        Arrays.stream(parts).skip(1).forEach(permission -> role.add(new WildcardPermission(permission)));
                        add(role);
                        // An account made by addAccount has no permissions of its own; give it its role's.
                        add(new SimpleAccount(name, parts[0], getName(), Set.of(name), role.getPermissions()));
                    }
                }
            }
        };
        final DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
        SecurityUtils.setSecurityManager(securityManager);
        return securityManager;
    }

    static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper objectMapper;

        ObjectMapperResolver(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return objectMapper;
        }
    }

    @Priority(Priorities.AUTHENTICATION)
    static class ShiroAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {
        private final SecurityManager securityManager;

        ShiroAuthFilter(SecurityManager securityManager) {
            this.securityManager = securityManager;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            final String header = request.getHeaderString("Authorization");
            final Subject subject = new Subject.Builder(securityManager).buildSubject();
            try {
                if (header == null || !header.startsWith("Basic ")) {
                    throw new AuthenticationException("No credentials");
                }
                final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                subject.login(new UsernamePasswordToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
            } catch (AuthenticationException | IllegalArgumentException e) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"api\"").build());
                return;
            }
            ThreadContext.bind(subject);
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            ThreadContext.unbindSubject();
        }
    }

    /**
     * Checks {@link RequiresPermissions} on resource classes and methods against the request's subject.
     */
    static class PermissionsFeature implements DynamicFeature {
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            for (RequiresPermissions required : new RequiresPermissions[]{
                    resourceInfo.getResourceClass().getAnnotation(RequiresPermissions.class),
                    resourceInfo.getResourceMethod().getAnnotation(RequiresPermissions.class)}) {
                if (required != null) {
                    context.register((ContainerRequestFilter) request -> {
                        final Subject subject = SecurityUtils.getSubject();
                        final boolean permitted = required.logical() == Logical.AND
                                ? subject.isPermittedAll(required.value())
                                : Arrays.stream(required.value()).anyMatch(subject::isPermitted);
                        if (!permitted) {
                            throw new AuthorizationException("Not permitted: " + String.join(", ", required.value()));
                        }
                    }, Priorities.AUTHORIZATION);
                }
            }
        }
    }

    static class ErrorMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            if (exception instanceof WebApplicationException webApplicationException) {
                // A resource's own message (e.g. new ForbiddenException(message, cause)) reaches the client.
                final Response response = webApplicationException.getResponse();
                return response.hasEntity() ? response : Response.fromResponse(response).type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(Map.of("message", String.valueOf(exception.getMessage()))).build();
            }
            final Response.Status status = exception instanceof AuthorizationException ? Response.Status.FORBIDDEN : Response.Status.INTERNAL_SERVER_ERROR;
            if (status == Response.Status.INTERNAL_SERVER_ERROR) {
                LoggerFactory.getLogger(Rest.class).error("Request failed", exception);
            }
            return Response.status(status)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("message", String.valueOf(exception.getMessage())))
                    .build();
        }
    }
}
