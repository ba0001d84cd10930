// Stand-in for the host's description of a server node.
package org.graylog2.cluster.nodes;

public record ServerNodeDto(String nodeId, String hostname) {
    public String getHostname() {
        return hostname;
    }

    public String getShortNodeId() {
        return nodeId.substring(0, Math.min(8, nodeId.length()));
    }
}
