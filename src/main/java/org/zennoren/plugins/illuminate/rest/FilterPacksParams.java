/*
 * Normalizes pack filter input. A null query becomes an empty string, and category and tags are
 * replaced by copies with blank and null entries removed.
 */
package org.zennoren.plugins.illuminate.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record FilterPacksParams(String query,
                                List<String> category,
                                List<String> tags,
                                boolean isNew,
                                boolean updateAvailable,
                                String type) {

    public FilterPacksParams {
        if (query == null) {
            query = "";
        }

        category = pruneEmpties(category);
        tags = pruneEmpties(tags);
    }

    /**
     * Works on a copy, so the caller's list is left untouched. A null list stays null, and ["a",
     * "", null] becomes ["a"].
     */
    private List<String> pruneEmpties(List<String> list) {
        if (list != null) {
            final var strings = new ArrayList<>(list);
            strings.removeAll(Arrays.asList("", null));
            return strings;
        }

        return null;
    }
}
