// Stand-in for the host's author of an audit event: a user or a node of the system.
package org.graylog2.audit;

import com.fasterxml.jackson.annotation.JsonValue;

import org.graylog2.plugin.system.NodeId;

public record AuditActor(@JsonValue String urn) {
    public static AuditActor user(String username) {
        return new AuditActor("urn:zennoren:user:" + username);
    }

    public static AuditActor system(NodeId nodeId) {
        return new AuditActor("urn:zennoren:node:" + nodeId.getNodeId());
    }
}
