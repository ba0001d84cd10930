/*
 * Record for one entry of the hub index; an absent minimum_graylog_version list becomes empty,
 * which VersionCompatibilityChecker treats as no requirement.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;

import java.util.List;

/**
 * A hub bundle; versions are read from their text form.
 */
public record BundleIndexEntry(@JsonProperty("version") Version version,
                               @JsonProperty("title") String title,
                               @JsonProperty("published_date") String publishedDate,
                               @JsonProperty("size_bytes") long sizeBytes,
                               @JsonProperty("minimum_graylog_version") List<Version> minimumGraylogVersion) {
    /**
     * Only this list gets a default; title and publishedDate stay null when absent.
     */
    public BundleIndexEntry {
        minimumGraylogVersion = minimumGraylogVersion == null ? List.of() : minimumGraylogVersion;
    }
}
