// Stand-in for the host's parser of "field:value" search queries over allowed fields.
package org.graylog2.search;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Terms are separated by blanks or ';'. A term is {@code field:value} for an allowed field, or text for
 * the default field. A value may be quoted with ' or "; the values of a field term are separated by
 * commas, so {@code status:'A,B'} asks for A or B. Values are typed by the field: dates (ISO, such as
 * 2024-01-31), booleans, numbers or text.
 */
public class SearchQueryParser {
    public static final SearchQueryOperators DEFAULT_STRING_OPERATOR = SearchQueryOperators.REGEX;
    private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?('[^']*'|\"[^\"]*\"|[^\\s;'\"]+)");

    private final String defaultField;
    private final Map<String, SearchQueryField> allowedFields;

    public SearchQueryParser(String defaultField, Map<String, SearchQueryField> allowedFields) {
        this.defaultField = defaultField;
        this.allowedFields = allowedFields;
    }

    public SearchQuery parse(String query) {
        final Multimap<String, FieldValue> queryMap = LinkedHashMultimap.create();
        final Matcher matcher = TERM.matcher(query == null ? "" : query);
        while (matcher.find()) {
            final String field = matcher.group(1);
            final String value = unquote(matcher.group(2));
            if (field != null && allowedFields.containsKey(field)) {
                for (String part : value.split(",")) {
                    if (!part.isBlank()) {
                        queryMap.put(field, new FieldValue(convert(allowedFields.get(field).fieldType(), part.trim())));
                    }
                }
            } else if (!value.isBlank()) {
                queryMap.put(defaultField, new FieldValue(field == null ? value : field + ":" + value));
            }
        }
        return new SearchQuery(queryMap);
    }

    private static String unquote(String value) {
        return value.length() >= 2 && (value.startsWith("'") || value.startsWith("\"")) ? value.substring(1, value.length() - 1) : value;
    }

    private static Object convert(SearchQueryField.Type type, String value) {
        return switch (type) {
            case DATE -> ISODateTimeFormat.dateOptionalTimeParser().withZoneUTC().parseDateTime(value);
            case BOOLEAN -> Boolean.valueOf(value);
            case LONG -> Long.valueOf(value);
            case STRING -> value;
        };
    }

    public record FieldValue(Object value) {
        public Object getValue() {
            return value;
        }
    }
}
