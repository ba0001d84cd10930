package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * The bundle that was enabled before the current one, if any.
 */
public record PreviousBundleResponse(@JsonProperty("exists") boolean exists,
                                     @Nullable @JsonProperty("version") String version) {
}
