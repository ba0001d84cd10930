package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The values the latest bundle's packs hold for each requested field; a field that was not requested is null.
 */
public record PackFilterOptions(@JsonProperty("category") Set<String> category,
                                @JsonProperty("tags") Set<String> tags,
                                @JsonProperty("type") Set<String> type) {
}
