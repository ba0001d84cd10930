// Stand-in for the host's comparison operators of a parsed search query, as MongoDB filters.
package org.graylog2.search;

import com.mongodb.client.model.Filters;

import java.util.regex.Pattern;

import org.bson.conversions.Bson;

public enum SearchQueryOperators {
    EQUALS, GREATER_EQUALS, LESS,
    /**
     * Matches values that contain the text, ignoring case.
     */
    REGEX;

    public Bson buildBson(String field, Object value) {
        return switch (this) {
            case EQUALS -> Filters.eq(field, value);
            case GREATER_EQUALS -> Filters.gte(field, value);
            case LESS -> Filters.lt(field, value);
            case REGEX -> Filters.regex(field, Pattern.compile(Pattern.quote(value.toString()), Pattern.CASE_INSENSITIVE));
        };
    }
}
