package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Map;

/**
 * Properties of the namespace a table is created in: the backend it belongs to.
 */
public record NamespaceMetadata(String backendId) {
    public Map<String, String> toProperties() {
        return Map.of("backend_id", backendId);
    }
}
