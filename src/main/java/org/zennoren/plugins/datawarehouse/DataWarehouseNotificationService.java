/*
 * Publishes and clears data warehouse notifications in the server's notification system. Every
 * notification is GENERIC, takes its severity from its NotificationType and has the key
 * DATA_WAREHOUSE_<type>_<suffix>; resolving rebuilds the identical key, so it targets what the
 * matching publish created. The runtime startup error uses the node id as suffix, so each node's
 * error has its own key, while the other types use a SHA-256 hex of their title, so all nodes
 * share one key per type.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;

import static org.graylog2.shared.utilities.StringUtils.f;
import static org.graylog2.shared.utilities.StringUtils.requireNonBlank;

@Singleton
public class DataWarehouseNotificationService {
    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final NodeService<ServerNodeDto> nodeService;

    @Inject
    public DataWarehouseNotificationService(NotificationService notificationService,
                                            NodeId nodeId,
                                            NodeService<ServerNodeDto> nodeService) {
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.nodeService = nodeService;
    }

    public void runtimeStartupError(String message) {
        final NotificationType type = NotificationType.RUNTIME_STARTUP_ERROR;
        // Starts with the raw node id; if the node lookup succeeds the title is rebuilt with
        // hostname and short id, otherwise the fallback stays.
        String title = f("%s on node: %s", type.title(), nodeId);
        try {
            final ServerNodeDto node = nodeService.byNodeId(nodeId);
            title = f("%s on node: %s (%s)", type.title(), node.getHostname(), node.getShortNodeId());
        } catch (NodeNotFoundException e) {
            // noop
        }
        // The text around the message is fixed, so the description passes the non-blank check even
        // when message is empty.
        final String fullMessage = """
                %s (Please restart the affected server node(s) or trigger a configuration change on the "Enterprise / Data Warehouse / Configuration" page after you fixed the backend problem.)
                Data Warehouse backend is currently unreachable. Please check the backend directory is still reachable from all nodes, has not been renamed, moved or had permissions changed. While in this state, no data will be written to Data Warehouse. Messages destined for Data Warehouse will be temporarily stored in the Data Warehouse Journal; if and when the Journal is full, data loss may occur. Please contact support for assistance.
                """.formatted(message);

        // Keyed by this node's id, which resolveRuntimeStartupError reuses to clear only this
        // node's error.
        publish(type, nodeId.getNodeId(), title, fullMessage);
    }

    public void resolveRuntimeStartupError() {
        resolve(NotificationType.RUNTIME_STARTUP_ERROR, nodeId.getNodeId());
    }

    public void optimizationWarning(String message) {
        publish(NotificationType.OPTIMIZATION_WARN, message);
    }

    public void resolveOptimizationWarning() {
        resolve(NotificationType.OPTIMIZATION_WARN);
    }

    public void fsBackendUsageThresholdWarning(String message) {
        publish(NotificationType.FS_BACKEND_USAGE_THRESHOLD_WARN, message);
    }

    private void publish(NotificationType type, String description) {
        // The suffix depends only on the title, so every call of a type yields the same key; for
        // OPTIMIZATION_WARN it is DATA_WAREHOUSE_OPTIMIZATION_WARN_ followed by 64 hex characters.
        publish(type, DigestUtils.sha256Hex(type.title()), type.title(), description);
    }

    private void publish(NotificationType type, String key, String title, String description) {
        final Notification notification = notificationService.buildNow();
        notification.addType(Notification.Type.GENERIC);
        notification.addSeverity(type.getSeverity());
        notification.addKey(createKey(type, key));
        // requireNonBlank throws on a blank title or description before publishIfFirst, so a blank
        // warning message makes the call fail and nothing is published.
        notification.addDetail("title", requireNonBlank(title, "title can't be blank"));
        notification.addDetail("description", requireNonBlank(description, "description can't be blank"));

        notificationService.publishIfFirst(notification);
    }

    private void resolve(NotificationType type) {
        resolve(type, DigestUtils.sha256Hex(type.title()));
    }

    private void resolve(NotificationType type, String key) {
        // Matches by type and key only; title and description play no part in resolving.
        notificationService.fixed(Notification.Type.GENERIC, createKey(type, key));
    }

    private String createKey(NotificationType type, String key) {
        return f("DATA_WAREHOUSE_%s_%s", type.name(), requireNonBlank(key, "key can't be blank"));
    }

    /**
     * Each title is both the shown title and the hash input for the key, so changing a title
     * changes the key of every notification of that type.
     */
    private enum NotificationType {
        RUNTIME_STARTUP_ERROR("Data Warehouse service failed to start", Notification.Severity.URGENT),
        OPTIMIZATION_WARN("Data Warehouse optimization warning", Notification.Severity.NORMAL),
        FS_BACKEND_USAGE_THRESHOLD_WARN("Data Warehouse disk usage has exceeded the configured threshold", Notification.Severity.URGENT);

        private final String title;
        private final Notification.Severity severity;

        NotificationType(String title, Notification.Severity severity) {
            this.title = title;
            this.severity = severity;
        }

        public Notification.Severity getSeverity() {
            return severity;
        }

        public String title() {
            return title;
        }

    }
}
