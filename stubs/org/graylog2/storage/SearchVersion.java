// Stand-in for the host's search backend version: distribution and version, written as e.g. "opensearch:2.15.0".
package org.graylog2.storage;

import com.github.zafarkhaja.semver.Version;

import java.util.Locale;

public record SearchVersion(Distribution distribution, Version version) {
    public enum Distribution {
        OPENSEARCH, ELASTICSEARCH
    }

    public static SearchVersion decode(String searchVersion) {
        final String[] parts = searchVersion.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("A search version reads DISTRIBUTION:VERSION, not " + searchVersion);
        }
        return new SearchVersion(Distribution.valueOf(parts[0].toUpperCase(Locale.ROOT)), Version.parse(parts[1]));
    }

    @Override
    public String toString() {
        return distribution.name().toLowerCase(Locale.ROOT) + ":" + version;
    }
}
