// Stand-in for the host's own version: this host stand-in counts as server version 6.1.0.
package org.graylog2.plugin;

public class Version {
    public static final Version CURRENT_CLASSPATH = new Version(com.github.zafarkhaja.semver.Version.parse("6.1.0"));

    private final com.github.zafarkhaja.semver.Version version;

    public Version(com.github.zafarkhaja.semver.Version version) {
        this.version = version;
    }

    public com.github.zafarkhaja.semver.Version getVersion() {
        return version;
    }
}
