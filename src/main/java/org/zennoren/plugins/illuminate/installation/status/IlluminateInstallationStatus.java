package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.time.Instant;

/**
 * The enabled bundle: who enabled it and when, and how many of its packs are enabled. Not installed without one.
 */
public record IlluminateInstallationStatus(@JsonProperty("installed") boolean installed,
                                           @Nullable @JsonProperty("version") String version,
                                           @Nullable @JsonProperty("enabled_at") Instant enabledAt,
                                           @Nullable @JsonProperty("enabled_by") String enabledBy,
                                           @JsonProperty("enabled_packs") int enabledPacks,
                                           @JsonProperty("total_packs") int totalPacks) {
}
