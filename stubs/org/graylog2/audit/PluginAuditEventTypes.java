// Stand-in for the host's list of audit event types a plug-in declares.
package org.graylog2.audit;

import java.util.Set;

public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
