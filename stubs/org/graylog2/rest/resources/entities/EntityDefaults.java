// Stand-in for the host's default sort of listed entities.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EntityDefaults(@JsonProperty("sort_by") String sortBy, @JsonProperty("order") String order) {
}
