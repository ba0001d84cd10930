// Stand-in for the host's translation of a listing's search text into a MongoDB filter.
package org.graylog2.database.filtering;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.graylog2.rest.resources.entities.EntityAttribute;

public class DbQueryCreator {
    private final String defaultField;
    private final List<EntityAttribute> attributes;

    public DbQueryCreator(String defaultField, List<EntityAttribute> attributes) {
        this.defaultField = defaultField;
        this.attributes = attributes;
    }

    /**
     * Filters of the form "attribute:value" match exactly. In the query, "attribute:text" terms of
     * searchable attributes and plain terms (on the default field) match as case-insensitive parts.
     */
    public Bson createDbQuery(List<String> filters, String query) {
        final List<Bson> conditions = new ArrayList<>();
        for (String filter : filters) {
            final String[] parts = filter.split(":", 2);
            if (parts.length == 2 && isAttribute(parts[0], false)) {
                conditions.add(Filters.eq(parts[0], parts[1]));
            }
        }
        if (query != null) {
            for (String term : query.trim().split("\\s+")) {
                final String[] parts = term.split(":", 2);
                if (term.isEmpty()) {
                    continue;
                }
                final boolean onAttribute = parts.length == 2 && isAttribute(parts[0], true);
                conditions.add(Filters.regex(onAttribute ? parts[0] : defaultField,
                        Pattern.compile(Pattern.quote(onAttribute ? parts[1] : term), Pattern.CASE_INSENSITIVE)));
            }
        }
        return conditions.isEmpty() ? Filters.empty() : Filters.and(conditions);
    }

    private boolean isAttribute(String id, boolean searchable) {
        return attributes.stream().anyMatch(attribute -> attribute.id().equals(id) && (!searchable || attribute.searchable()));
    }
}
