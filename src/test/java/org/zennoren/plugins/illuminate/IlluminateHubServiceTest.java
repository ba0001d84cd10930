/*
 * Tests IlluminateHubService against a local hub served from a temporary folder on a free port.
 * The Runner is started with that folder, that port and the matching URL. offer() writes the hub's
 * index.json and one bundle zip for each offered version. The service's downloads, listings,
 * release notes and latest-version notices are then checked through the BundleService records and
 * ClusterConfigService. The last test checks VersionCompatibilityChecker directly.
 */
package org.zennoren.plugins.illuminate;

import com.github.zafarkhaja.semver.Version;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.graylog2.plugin.cluster.ClusterConfigService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubService;
import org.zennoren.plugins.illuminate.illuminatehub.LatestIlluminateHubVersion;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubBundleResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker.isCompatibleVersion;

/**
 * The host stand-in counts as server version 6.1.0.
 */
class IlluminateHubServiceTest {
    /**
     * A new folder per test holds index.json, bundles/<version>.zip and
     * release_notes/<version>.md.
     */
    @TempDir
    Path hub;
    private Runner runner;
    private IlluminateHubService hubService;
    private BundleService bundleService;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(hub.resolve("bundles"));
        Files.createDirectories(hub.resolve("release_notes"));
        // The same port goes into the hub port setting and into the hub URL, so the service's
        // requests reach the folder-backed hub.
        final int port = IlluminateTests.freePort();
        runner = IlluminateTests.start("illuminate_hub_standin_folder", hub.toString(), "illuminate_hub_standin_port", String.valueOf(port),
                "illuminate_hub_url", "http://127.0.0.1:" + port);
        hubService = runner.injector.getInstance(IlluminateHubService.class);
        bundleService = runner.injector.getInstance(BundleService.class);
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * Serves the given versions with their minimum server versions, and files for those that a test installs.
     */
    private void offer(String... versionsAndMinimums) throws Exception {
        // Arguments come in version/minimum pairs; an odd count throws at i + 1. For example,
        // offer("1.0.0", "6.0.0") writes one entry with version 1.0.0 and minimum ["6.0.0"]. Each
        // call rewrites index.json, replacing the earlier offer.
        final StringBuilder index = new StringBuilder("{\"bundles\": [");
        for (int i = 0; i < versionsAndMinimums.length; i += 2) {
            final String version = versionsAndMinimums[i];
            index.append(i == 0 ? "" : ",").append("{\"version\": \"").append(version).append("\", \"title\": \"Bundle ").append(version)
                    .append("\", \"published_date\": \"2026-12-01\", \"size_bytes\": 10, \"minimum_graylog_version\": [\"")
                    .append(versionsAndMinimums[i + 1]).append("\"]}");
            Files.write(hub.resolve("bundles/" + version + ".zip"), IlluminateTests.bundle(version));
        }
        Files.writeString(hub.resolve("index.json"), index.append("]}").toString());
    }

    private List<String> cachedAndOthers() {
        // Cached versions get a trailing "*", and the list is sorted, so a cached 1.2.0 beside a
        // plain 1.1.0 reads ["1.1.0", "1.2.0*"].
        return bundleService.findAll().stream().map(b -> b.version() + (b.cached() ? "*" : "")).sorted().toList();
    }

    @Test
    void listReleaseNotesAndInstall() throws Exception {
        // 1.1.0 needs 6.2.0, above the 6.1.0 the host reports, so it is incompatible.
        offer("1.0.0", "6.0.0", "1.1.0", "6.2.0");
        Files.writeString(hub.resolve("release_notes/1.0.0.md"), "First bundle");
        hubService.downloadInstall("1.0.0");
        // An explicitly downloaded bundle is stored as cached.
        assertEquals(List.of("1.0.0*"), cachedAndOthers());

        final List<HubBundleResponse> bundles = hubService.listBundles().bundles();
        // Bundles are listed newest first, each with its installed and compatibility flags.
        assertEquals(List.of("1.1.0", "1.0.0"), bundles.stream().map(HubBundleResponse::version).toList());
        assertEquals(List.of(false, true), bundles.stream().map(HubBundleResponse::installed).toList());
        assertEquals(List.of(false, true), bundles.stream().map(HubBundleResponse::isCompatible).toList());
        assertEquals("First bundle", hubService.getReleaseNotes("1.0.0").releaseNotes());
        // No release notes file exists for 1.1.0, so the lookup throws.
        assertThrows(IllegalStateException.class, () -> hubService.getReleaseNotes("1.1.0"));
    }

    @Test
    void retrievePersistLatest() throws Exception {
        // 1.1.0 needs 7.0.0, so 1.0.0 is the one cached. The notice below still reports 1.1.0 as a
        // new version.
        offer("1.0.0", "6.0.0", "1.1.0", "7.0.0");
        hubService.retrievePersistLatest();
        assertEquals(List.of("1.0.0*"), cachedAndOthers());
        final HubLatestVersionResponse notice = hubService.getLatestVersion();
        assertTrue(notice.isNewVersion());
        assertEquals("1.1.0", notice.version());

        // A newer compatible bundle replaces the cached one.
        offer("1.0.0", "6.0.0", "1.1.0", "6.1.0");
        hubService.retrievePersistLatest();
        assertEquals(List.of("1.1.0*"), cachedAndOthers());

        // With no cached bundle, one that is newer than the enabled bundle is fetched unless it is already there.
        bundleService.save(withCachedAndEnabled(bundleService.findByVersion("1.1.0").orElseThrow()));
        offer("1.0.0", "6.0.0", "1.1.0", "6.1.0", "1.2.0", "6.1.0");
        hubService.retrievePersistLatest();
        // 1.1.0 is now listed without the cached mark, and 1.2.0 was downloaded and cached.
        assertEquals(List.of("1.1.0", "1.2.0*"), cachedAndOthers());
    }

    private static BundleRecord withCachedAndEnabled(BundleRecord record) {
        // Keeps the version, upload time and packs, fixes the two boolean flags to true and false,
        // and clears the two nullable fields.
        return new BundleRecord(record.version(), true, false, record.uploadedAt(), null, null, record.packs());
    }

    @Test
    void staleNoticeIsCleared() {
        final ClusterConfigService clusterConfig = runner.injector.getInstance(ClusterConfigService.class);
        // A notice for 2.0.0 is stored while the hub offers no index.
        clusterConfig.write(LatestIlluminateHubVersion.builder().latestVersion(Version.parse("2.0.0")).requiredGraylogVersion(List.of(Version.parse("6.0.0"))).build());
        assertFalse(hubService.getLatestVersion().isNewVersion());
        // Reading the notice reports no new version and also deletes the stored entry.
        assertNull(clusterConfig.get(LatestIlluminateHubVersion.class));
    }

    @Test
    void versionCompatibility() {
        final List<Version> minimums = List.of(Version.parse("5.2.8"), Version.parse("6.0.2"));
        // An empty minimum list accepts any version.
        assertTrue(isCompatibleVersion(List.of(), Version.parse("1.0.0")));
        // Each case is judged against the minimum of its own major version. 6.0.1 falls below
        // 6.0.2 and 5.2.7 below 5.2.8. 5.3.0 passes although it is below 6.0.2, and 7.0.0, with no
        // entry for major 7, passes.
        assertTrue(isCompatibleVersion(minimums, Version.parse("6.0.2")));
        assertFalse(isCompatibleVersion(minimums, Version.parse("6.0.1")));
        assertTrue(isCompatibleVersion(minimums, Version.parse("5.3.0")));
        assertTrue(isCompatibleVersion(minimums, Version.parse("7.0.0")));
        assertFalse(isCompatibleVersion(minimums, Version.parse("5.2.7")));
        assertFalse(isCompatibleVersion(minimums, Version.parse("5.1.9")));
    }
}
