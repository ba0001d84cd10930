/*
 * Turns bundle version strings such as "v1.2.3" into semantic versions, yielding null instead of
 * throwing when the text does not parse.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.zafarkhaja.semver.Version;

public class IlluminateVersionParser {

    private IlluminateVersionParser() {
    }

    public static Version parse(String version) {

        // Removing the `v` from the found version.

        String activeBundleVersion = version.replace("v", "");

        try {
            return Version.parse(activeBundleVersion);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isValidVersion(String version) {
        return parse(version) != null;
    }

}
