// Stand-in for the host's registry of cluster nodes: the runner knows only its own node.
package org.graylog2.cluster.nodes;

import jakarta.inject.Inject;

import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.plugin.system.NodeId;

public class NodeService<T> {
    private final NodeId localNode;

    @Inject
    public NodeService(NodeId localNode) {
        this.localNode = localNode;
    }

    @SuppressWarnings("unchecked")
    public T byNodeId(NodeId nodeId) throws NodeNotFoundException {
        if (!localNode.getNodeId().equals(nodeId.getNodeId())) {
            throw new NodeNotFoundException("Unknown node " + nodeId);
        }
        return (T) new ServerNodeDto(nodeId.getNodeId(), "127.0.0.1");
    }
}
