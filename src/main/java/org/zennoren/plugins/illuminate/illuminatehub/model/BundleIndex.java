package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The hub's index.json: the bundles it offers.
 */
public record BundleIndex(@JsonProperty("bundles") List<BundleIndexEntry> bundles) {
    public BundleIndex {
        bundles = bundles == null ? List.of() : bundles;
    }
}
