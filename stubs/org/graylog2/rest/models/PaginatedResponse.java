// Stand-in for the host's paginated REST answer: the elements under a list key, with pagination and totals.
package org.graylog2.rest.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.graylog2.database.PaginatedList;

public class PaginatedResponse<T> {
    private final String listKey;
    private final PaginatedList<T> paginatedList;
    private final String query;

    private PaginatedResponse(String listKey, PaginatedList<T> paginatedList, String query) {
        this.listKey = listKey;
        this.paginatedList = paginatedList;
        this.query = query;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> paginatedList) {
        return new PaginatedResponse<>(listKey, paginatedList, null);
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> paginatedList, String query) {
        return new PaginatedResponse<>(listKey, paginatedList, query);
    }

    @JsonAnyGetter
    public Map<String, List<T>> elements() {
        return Map.of(listKey, List.copyOf(paginatedList));
    }

    @JsonProperty("query")
    public String query() {
        return query;
    }

    @JsonProperty("pagination")
    public PaginatedList.PaginationInfo pagination() {
        return paginatedList.pagination();
    }

    @JsonProperty("total")
    public Long total() {
        return paginatedList.grandTotal().orElse(null);
    }
}
