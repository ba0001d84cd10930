// Stand-in for the host's system notifications: kept in memory, one per type and key, until fixed.
package org.graylog2.notifications;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class NotificationService {
    private final Map<String, Notification> notifications = new ConcurrentHashMap<>();

    public Notification buildNow() {
        return new Notification();
    }

    /**
     * Keeps an existing notification of the same type and key; true if this one was added.
     */
    public boolean publishIfFirst(Notification notification) {
        return notifications.putIfAbsent(notification.getType() + "/" + notification.getKey(), notification) == null;
    }

    public boolean fixed(Notification.Type type, String key) {
        return notifications.remove(type + "/" + key) != null;
    }

    public List<Notification> all() {
        return List.copyOf(notifications.values());
    }
}
