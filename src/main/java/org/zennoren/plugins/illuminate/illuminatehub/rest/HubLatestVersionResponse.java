/*
 * AutoValue response saying whether a newer hub bundle exists, with that version as text and the
 * server versions it requires. Only isNewVersion must be set; version and requiredGraylogVersion
 * may be left unset and then read as null.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;

import jakarta.annotation.Nullable;

/**
 * Whether the hub has a newer bundle than this server can run, and what server version that needs.
 */
@AutoValue
public abstract class HubLatestVersionResponse {
    @JsonProperty("is_new_version")
    public abstract boolean isNewVersion();

    @Nullable
    @JsonProperty("version")
    public abstract String version();

    /**
     * Written element by element via toString, e.g. a list holding 6.1.0 serializes as ["6.1.0"].
     */
    @Nullable
    @JsonProperty("required_graylog_version")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    public abstract List<Version> requiredGraylogVersion();

    public static Builder builder() {
        return new AutoValue_HubLatestVersionResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder isNewVersion(boolean isNewVersion);

        public abstract Builder version(@Nullable String version);

        public abstract Builder requiredGraylogVersion(@Nullable List<Version> requiredGraylogVersion);

        public abstract HubLatestVersionResponse build();
    }
}
