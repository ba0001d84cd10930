/*
 * Immutable AutoValue response for one hub bundle, with versions already converted to strings.
 * version, sizeBytes, installed, minimumGraylogVersion and isCompatible are required, so build
 * throws unless each has been set, and the non-nullable setters reject null.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import jakarta.annotation.Nullable;

/**
 * A hub bundle as listed: installed here, and compatible with this server version.
 */
@AutoValue
public abstract class HubBundleResponse {
    @JsonProperty("version")
    public abstract String version();

    /**
     * Marked nullable so an entry without a title can still be built.
     */
    @Nullable
    @JsonProperty("title")
    public abstract String title();

    @Nullable
    @JsonProperty("published_date")
    public abstract String publishedDate();

    @JsonProperty("size_bytes")
    public abstract long sizeBytes();

    @JsonProperty("installed")
    public abstract boolean installed();

    /**
     * Plain strings here, unlike the parsed versions in the index entry, so each version is
     * converted before building.
     */
    @JsonProperty("minimum_graylog_version")
    public abstract List<String> minimumGraylogVersion();

    @JsonProperty("is_compatible")
    public abstract boolean isCompatible();

    public static Builder builder() {
        return new AutoValue_HubBundleResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder version(String version);

        public abstract Builder title(@Nullable String title);

        public abstract Builder publishedDate(@Nullable String publishedDate);

        public abstract Builder sizeBytes(long sizeBytes);

        public abstract Builder installed(boolean installed);

        public abstract Builder minimumGraylogVersion(List<String> minimumGraylogVersion);

        public abstract Builder isCompatible(boolean isCompatible);

        public abstract HubBundleResponse build();
    }
}
