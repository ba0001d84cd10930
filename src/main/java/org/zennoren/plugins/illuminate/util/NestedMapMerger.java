package org.zennoren.plugins.illuminate.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NestedMapMerger {
    private NestedMapMerger() {
    }

    /**
     * A new map with the entries of both; where both hold maps under a key they are merged the same way, otherwise
     * the overlay's value wins. Neither argument is changed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> overlay) {
        final Map<String, Object> merged = new LinkedHashMap<>(base);
        overlay.forEach((key, value) -> {
            final Object existing = merged.get(key);
            if (existing instanceof Map && value instanceof Map) {
                merged.put(key, mergeMaps((Map<String, Object>) existing, (Map<String, Object>) value));
            } else {
                merged.put(key, value);
            }
        });
        return merged;
    }
}
