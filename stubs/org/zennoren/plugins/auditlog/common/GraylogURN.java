// Stand-in for the audit log plug-in's names (URNs) of audited objects.
package org.zennoren.plugins.auditlog.common;

public class GraylogURN {
    public String pluginURN(String plugin, String object) {
        return "urn:zennoren:plugin:" + plugin + ":" + object;
    }
}
