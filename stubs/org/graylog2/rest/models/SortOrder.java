// Stand-in for the host's sort order of REST listings.
package org.graylog2.rest.models;

import com.mongodb.client.model.Sorts;

import java.util.Locale;

import org.bson.conversions.Bson;

public enum SortOrder {
    ASCENDING, DESCENDING;

    /**
     * "desc" and "descending" (any case) give DESCENDING, anything else ASCENDING.
     */
    public static SortOrder fromString(String order) {
        final String value = order == null ? "" : order.toLowerCase(Locale.ROOT);
        return value.equals("desc") || value.equals("descending") ? DESCENDING : ASCENDING;
    }

    public Bson toBsonSort(String field) {
        return this == ASCENDING ? Sorts.ascending(field) : Sorts.descending(field);
    }
}
