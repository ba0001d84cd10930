// Stand-in for the host's page of listed entities with their attributes and defaults.
package org.graylog2.rest.models.tools.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.graylog2.database.PaginatedList;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

public record PageListResponse<T>(@JsonProperty("query") String query,
                                  @JsonProperty("pagination") PaginatedList.PaginationInfo paginationInfo,
                                  @JsonProperty("total") long total,
                                  @JsonProperty("sort") String sort,
                                  @JsonProperty("order") String order,
                                  @JsonProperty("elements") List<T> elements,
                                  @JsonProperty("attributes") List<EntityAttribute> attributes,
                                  @JsonProperty("defaults") EntityDefaults defaults) {
    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, String order, List<T> elements,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return new PageListResponse<>(query, paginationInfo, total, sort, order, elements, attributes, defaults);
    }
}
