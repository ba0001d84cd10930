// Stand-in for the host's views of what its notification, audit log and indexer stand-ins hold, and the
// host's recording of the audit events of REST calls (@AuditEvent).
package org.zennoren.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventFormatter;

@Path("host")
@Produces(MediaType.APPLICATION_JSON)
public class DataWarehouseHostResource {
    private final NotificationService notificationService;
    private final AuditEventSender auditEventSender;
    private final Indices indices;

    @Inject
    public DataWarehouseHostResource(NotificationService notificationService, AuditEventSender auditEventSender, Indices indices) {
        this.notificationService = notificationService;
        this.auditEventSender = auditEventSender;
        this.indices = indices;
    }

    @GET
    @Path("notifications")
    public List<Notification> notifications() {
        return notificationService.all();
    }

    /**
     * The audit events, each with its message where a descriptor renders its type.
     */
    @GET
    @Path("audit-log")
    public List<Map<String, Object>> auditLog() {
        return auditEventSender.entries().stream().map(entry -> {
            final Map<String, Object> view = new HashMap<>();
            view.put("timestamp", entry.timestamp());
            view.put("actor", entry.actor());
            view.put("type", entry.type());
            view.put("success", entry.success());
            view.put("context", entry.context());
            final int actionStart = entry.type().lastIndexOf(':');
            final FormatDescriptor descriptor = DataWarehouseAuditEventFormatter.DESCRIPTORS.get(entry.type().substring(0, Math.max(actionStart, 0)));
            if (descriptor != null) {
                view.put("message", descriptor.format(entry.type().substring(actionStart + 1), entry.context()));
            }
            return view;
        }).toList();
    }

    @GET
    @Path("indices")
    public Map<String, Map<String, Object>> indices() {
        return indices.overview();
    }

    /**
     * Records the audit event of each successful call of an @AuditEvent method, with the caller,
     * the path and query parameters and the request's JSON body.
     */
    public static class AuditEventFeature implements DynamicFeature {
        private final AuditEventSender auditEventSender;
        private final ObjectMapper objectMapper;

        @Inject
        public AuditEventFeature(AuditEventSender auditEventSender, ObjectMapper objectMapper) {
            this.auditEventSender = auditEventSender;
            this.objectMapper = objectMapper;
        }

        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            final AuditEvent auditEvent = resourceInfo.getResourceMethod().getAnnotation(AuditEvent.class);
            if (auditEvent != null) {
                context.register(new Recorder(auditEvent.type()));
            }
        }

        @Priority(Priorities.USER)
        private class Recorder implements ContainerRequestFilter, ContainerResponseFilter {
            private final String type;

            private Recorder(String type) {
                this.type = type;
            }

            @Override
            public void filter(ContainerRequestContext request) throws IOException {
                final byte[] body = request.hasEntity() ? request.getEntityStream().readAllBytes() : new byte[0];
                request.setEntityStream(new ByteArrayInputStream(body));
                Object entity = null;
                if (body.length > 0) {
                    try {
                        entity = objectMapper.readValue(body, Object.class);
                    } catch (IOException e) {
                        // not JSON: recorded without a body
                    }
                }
                final Map<String, Object> auditContext = new HashMap<>();
                auditContext.put("path_params", request.getUriInfo().getPathParameters());
                auditContext.put("query_params", request.getUriInfo().getQueryParameters());
                auditContext.put("request_entity", entity);
                request.setProperty("audit_context", auditContext);
                request.setProperty("audit_actor", AuditActor.user(String.valueOf(SecurityUtils.getSubject().getPrincipal())));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void filter(ContainerRequestContext request, ContainerResponseContext response) {
                if (response.getStatus() < 400 && request.getProperty("audit_context") != null) {
                    auditEventSender.success((AuditActor) request.getProperty("audit_actor"), type,
                            (Map<String, Object>) request.getProperty("audit_context"));
                }
            }
        }
    }
}
