// Stand-in for the host's id of this server node, new at every start.
package org.graylog2.plugin.system;

import jakarta.inject.Singleton;

import java.util.UUID;

@Singleton
public class NodeId {
    private final String nodeId = UUID.randomUUID().toString();

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        return nodeId;
    }
}
