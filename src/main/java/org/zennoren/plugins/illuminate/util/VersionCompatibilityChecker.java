package org.zennoren.plugins.illuminate.util;

import com.github.zafarkhaja.semver.Version;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * A bundle names one minimum server version per release line (major.minor), e.g. [5.2.8, 6.0.2]. A server is
 * compatible when it meets the minimum of its own line, or when its line is newer than a listed line and has no
 * minimum of its own. A server older than every listed line is not compatible; no minimums means no requirement.
 */
public final class VersionCompatibilityChecker {
    private VersionCompatibilityChecker() {
    }

    public static boolean isCompatibleVersion(List<Version> minimumVersions, Version serverVersion) {
        if (minimumVersions == null || minimumVersions.isEmpty()) {
            return true;
        }
        final Optional<Version> closestLine = minimumVersions.stream()
                .filter(minimum -> !releaseLine(minimum).isHigherThan(releaseLine(serverVersion)))
                .max(Comparator.naturalOrder());
        return closestLine
                .map(minimum -> !minimum.isSameMinorVersionAs(serverVersion) || serverVersion.isHigherThanOrEquivalentTo(minimum))
                .orElse(false);
    }

    private static Version releaseLine(Version version) {
        return Version.of(version.majorVersion(), version.minorVersion());
    }
}
