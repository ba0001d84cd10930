// Stand-in for the host's parsed search query: the values asked for, by field name.
package org.graylog2.search;

import com.google.common.collect.Multimap;

public class SearchQuery {
    private final Multimap<String, SearchQueryParser.FieldValue> queryMap;

    SearchQuery(Multimap<String, SearchQueryParser.FieldValue> queryMap) {
        this.queryMap = queryMap;
    }

    public Multimap<String, SearchQueryParser.FieldValue> getQueryMap() {
        return queryMap;
    }
}
