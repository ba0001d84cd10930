/*
 * Immutable value holding the newest hub bundle version and the server versions it requires, both
 * nullable. Jackson builds it through create, which goes through the AutoValue builder, and writes
 * the versions as text via toString.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;

import jakarta.annotation.Nullable;

/**
 * Cluster config: the newest hub bundle, which needs a newer server than this one.
 */
@AutoValue
public abstract class LatestIlluminateHubVersion {
    @Nullable
    @JsonProperty("latest_version")
    @JsonSerialize(using = ToStringSerializer.class)
    public abstract Version latestVersion();

    /**
     * contentUsing applies ToStringSerializer to each list element, so the list is written as an
     * array of version strings.
     */
    @Nullable
    @JsonProperty("required_graylog_version")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    public abstract List<Version> requiredGraylogVersion();

    public static Builder builder() {
        return new AutoValue_LatestIlluminateHubVersion.Builder();
    }

    @JsonCreator
    public static LatestIlluminateHubVersion create(@JsonProperty("latest_version") @Nullable Version latestVersion,
                                                    @JsonProperty("required_graylog_version") @Nullable List<Version> requiredGraylogVersion) {
        // Both setters accept null, so an empty JSON object yields an instance with both fields
        // null.
        return builder().latestVersion(latestVersion).requiredGraylogVersion(requiredGraylogVersion).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder latestVersion(@Nullable Version latestVersion);

        public abstract Builder requiredGraylogVersion(@Nullable List<Version> requiredGraylogVersion);

        public abstract LatestIlluminateHubVersion build();
    }
}
