package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Packs to enable (enabled true) or disable (enabled false).
 */
public class InstallBundleRequest {
    @JsonProperty("processing_pack_ids")
    public Set<String> processingPackIds = Set.of();

    @JsonProperty("spotlight_pack_ids")
    public Set<String> spotlightPackIds = Set.of();

    @JsonProperty("enabled")
    public boolean enabled;
}
