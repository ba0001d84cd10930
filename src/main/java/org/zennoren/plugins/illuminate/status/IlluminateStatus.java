package org.zennoren.plugins.illuminate.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * The installed bundle and what this node's processing runs.
 */
public record IlluminateStatus(@Nullable @JsonProperty("installed_version") String installedVersion,
                               @JsonProperty("enabled_packs") List<String> enabledPacks,
                               @Nullable @JsonProperty("processing_version") String processingVersion,
                               @JsonProperty("processing_packs") Map<String, List<String>> processingPacks) {
}
