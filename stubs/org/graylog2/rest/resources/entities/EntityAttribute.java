// Stand-in for the host's description of an attribute of listed entities.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EntityAttribute(@JsonProperty("id") String id,
                              @JsonProperty("title") String title,
                              @JsonProperty("sortable") boolean sortable,
                              @JsonProperty("searchable") boolean searchable) {
}
