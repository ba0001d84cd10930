// Stand-in for the host's list of the audit event types a plug-in adds.
package org.graylog2.audit;

import java.util.Set;

public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
