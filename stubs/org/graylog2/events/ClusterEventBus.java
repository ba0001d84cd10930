// Stand-in for the host's cluster-wide event bus: with one node, an event posted here also reaches the server event bus.
package org.graylog2.events;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public class ClusterEventBus extends EventBus {
    private final EventBus serverEventBus;

    @Inject
    public ClusterEventBus(EventBus serverEventBus) {
        super("cluster-eventbus");
        this.serverEventBus = serverEventBus;
    }

    @Override
    public void post(Object event) {
        super.post(event);
        serverEventBus.post(event);
    }
}
