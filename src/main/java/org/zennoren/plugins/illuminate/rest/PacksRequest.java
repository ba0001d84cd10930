/*
 * Request body naming processing and spotlight pack ids; absent sets become empty so callers can
 * iterate without null checks.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public record PacksRequest(@JsonProperty("processing_pack_ids") Set<String> processingPackIds,
                           @JsonProperty("spotlight_pack_ids") Set<String> spotlightPackIds) {
    public PacksRequest {
        processingPackIds = processingPackIds == null ? Set.of() : processingPackIds;
        spotlightPackIds = spotlightPackIds == null ? Set.of() : spotlightPackIds;
    }
}
