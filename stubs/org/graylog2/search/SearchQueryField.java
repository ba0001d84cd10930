// Stand-in for the host's description of a searchable database field and its value type.
package org.graylog2.search;

public record SearchQueryField(String dbField, Type fieldType) {
    public enum Type {
        STRING, DATE, BOOLEAN, LONG
    }

    public static SearchQueryField create(String dbField) {
        return new SearchQueryField(dbField, Type.STRING);
    }

    public static SearchQueryField create(String dbField, Type fieldType) {
        return new SearchQueryField(dbField, fieldType);
    }
}
