package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import jakarta.annotation.Nullable;

/**
 * A managed bundle: its version, whether it is the enabled one, whether it is the cached (latest obtained) one, and
 * its packs with their enabled flags. enabled_at tells the bundle that was enabled before the current one.
 */
public record BundleRecord(@JsonProperty("version") String version,
                           @JsonProperty("enabled") boolean enabled,
                           @JsonProperty("cached") boolean cached,
                           @JsonProperty("uploaded_at") Instant uploadedAt,
                           @Nullable @JsonProperty("enabled_at") Instant enabledAt,
                           @Nullable @JsonProperty("enabled_by") String enabledBy,
                           @JsonProperty("packs") List<Pack> packs) {

    public record Pack(@JsonProperty("pack_id") String packId,
                       @JsonProperty("type") String type,
                       @JsonProperty("version") String version,
                       @JsonProperty("is_core") boolean isCore,
                       @JsonProperty("requirements") List<String> requirements,
                       @JsonProperty("required_indices") List<String> requiredIndices,
                       @JsonProperty("enabled") boolean enabled) {
    }

    public BundleRecord withEnabled(boolean enabled, @Nullable Instant enabledAt, @Nullable String enabledBy, List<Pack> packs) {
        return new BundleRecord(version, enabled, cached, uploadedAt, enabledAt, enabledBy, packs);
    }

    public Set<String> enabledPackIds() {
        return Set.copyOf(packs.stream().filter(Pack::enabled).map(Pack::packId).toList());
    }
}
