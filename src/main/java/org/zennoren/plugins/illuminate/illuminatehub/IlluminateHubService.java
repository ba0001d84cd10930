/*
 * Connects Illuminate Hub, reached through the hub client, with the bundles stored on this server.
 * retrievePersistLatest sorts the hub index newest first and picks the newest bundle that the
 * running server version supports. When a newer but unsupported bundle exists, it writes that fact
 * to cluster config, and it downloads the supported bundle when that bundle beats the cached or
 * active one. getLatestVersion reads that cluster config record back and clears it once the server
 * meets the requirement. listBundles marks each index entry as installed and as compatible, using
 * the stored versions and the current server version.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleNotFoundException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubBundleResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminateHubService {

    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubService.class);
    private final BundleManagementService bundleManagementService;
    private final BundleService bundleService;
    private final IlluminateHubClient illuminateHubClient;
    private final ClusterConfigService clusterConfigService;
    /**
     * Read once per instance from the classpath; every compatibility check in this class compares
     * against it.
     */
    private final com.github.zafarkhaja.semver.Version currentVersion = Version.CURRENT_CLASSPATH.getVersion();

    @Inject
    public IlluminateHubService(BundleManagementService bundleManagementService,
                                BundleService bundleService,
                                IlluminateHubClient illuminateHubClient,
                                ClusterConfigService clusterConfigService) {
        this.bundleManagementService = bundleManagementService;
        this.bundleService = bundleService;
        this.illuminateHubClient = illuminateHubClient;
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * Streams the hub archive straight into upload, under a name built from the version, and then
     * marks that version as cached. Unlike downloadInstallAndUpdateCache, it deletes no older
     * bundle.
     */
    public void downloadInstall(String version) {
        InputStream bundleInputStream = illuminateHubClient.getBundle(version);
        bundleManagementService.upload("illuminate_hub_bundle_v_" + version, bundleInputStream);
        bundleManagementService.markUploadedBundleAsCached(version);
    }

    public HubLatestVersionResponse getLatestVersion() {
        // A missing record, or one with either field null, means no newer unsupported release has
        // been recorded, so the response reports no new version.
        LatestIlluminateHubVersion latest = clusterConfigService.get(LatestIlluminateHubVersion.class);
        if (latest == null || latest.latestVersion() == null || latest.requiredGraylogVersion() == null) {
            LOG.debug("The latest Illuminate Hub version is compatible with this server version or is not available.");
            return HubLatestVersionResponse.builder().isNewVersion(false).build();
        } else {
            // Once the running server meets the stored requirement, for example after an upgrade,
            // the record is stale. It is removed so that later calls take the null branch.
            if (VersionCompatibilityChecker.isCompatibleVersion(latest.requiredGraylogVersion(), currentVersion)) {
                clusterConfigService.remove(LatestIlluminateHubVersion.class);
                return HubLatestVersionResponse.builder().isNewVersion(false).build();
            } else {
                // The recorded newest hub version and the server versions it needs are returned so
                // that a caller can show that an upgrade is required.
                return HubLatestVersionResponse.builder().isNewVersion(true).version(latest.latestVersion().toString()).requiredGraylogVersion(latest.requiredGraylogVersion()).build();
            }
        }
    }

    public HubReleaseNotes getReleaseNotes(String version) {
        return illuminateHubClient.getReleaseNotes(version);
    }

    /**
     * Each call fetches the index from the hub again; no index is kept here.
     */
    public HubListResponse listBundles() {
        return fromBundleIndex(illuminateHubClient.getIndex());
    }

    private HubListResponse fromBundleIndex(BundleIndex index) {
        // Read once before mapping, so every entry's installed flag is checked against the same
        // list rather than by a query per bundle.
        final List<com.github.zafarkhaja.semver.Version> versions = bundleService.readAllVersions();
        // Sorted descending by semantic version, so 2.1.0 comes before 2.0.3, which comes before
        // 1.9.0. The total is simply the number of index entries.
        final List<HubBundleResponse> bundles = index.bundles().stream()
                .sorted(Comparator.comparing(BundleIndexEntry::version).reversed())
                .map(bundle -> HubBundleResponse.builder()
                        .version(bundle.version().toString())
                        .title(bundle.title())
                        .publishedDate(bundle.publishedDate())
                        .sizeBytes(bundle.sizeBytes())
                        .installed(versionsContains(versions, bundle.version()))
                        .minimumGraylogVersion(bundle.minimumGraylogVersion().stream()
                                .map(com.github.zafarkhaja.semver.Version::toString)
                                .toList())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersion(bundle.minimumGraylogVersion(), currentVersion))
                        .build())
                .toList();
        return HubListResponse.builder()
                .bundles(bundles)
                .total(bundles.size())
                .build();
    }

    /**
     * A stored version matches only when it is equal and its build metadata, with absent treated
     * as empty, is also the same. So stored 1.2.0+b1 does not count as installed for hub 1.2.0,
     * because "b1" differs from "".
     */
    private boolean versionsContains(List<com.github.zafarkhaja.semver.Version> versions, com.github.zafarkhaja.semver.Version version) {

        return versions.stream().anyMatch(v -> v.equals(version) && v.buildMetadata().orElse("").equals(version.buildMetadata().orElse("")));
    }

    /**
     * Decides which hub bundle this server should hold and acts on it: it records an unsupported
     * newer release, then downloads the newest supported bundle when that bundle is newer than the
     * local baseline.
     */
    public void retrievePersistLatest() {
        final List<BundleIndexEntry> orderedBundles = illuminateHubClient.getIndex().bundles().stream()
                .sorted(Comparator.comparing(BundleIndexEntry::version).reversed()).toList();

        // With an empty index, nothing is written to cluster config and nothing is downloaded.
        if (orderedBundles.isEmpty()) {
            LOG.warn("No available bundles were found on Illuminate Hub.");
            return;
        }

        // After the descending sort, the first entry is the newest overall, whether or not it is
        // compatible.
        BundleIndexEntry latestBundle = orderedBundles.get(0);
        BundleIndexEntry latestSupportedBundle = null;

        // Scanning from newest down and stopping at the first compatible entry gives the newest
        // bundle this server can run. For an index of 3.0.0 (needs a newer server), 2.5.0 and
        // 2.4.0, the latest is 3.0.0 and the supported one is 2.5.0.
        for (BundleIndexEntry bundle : orderedBundles) {
            if (VersionCompatibilityChecker.isCompatibleVersion(bundle.minimumGraylogVersion(), currentVersion)) {
                latestSupportedBundle = bundle;
                break;
            }
        }

        // If no entry is compatible, the method returns before any cluster config write or
        // download.
        if (latestSupportedBundle == null) {
            LOG.error("No supported Illuminate bundle found in Hub.");
            return;
        }

        // In the example above, 3.0.0 differs from 2.5.0, so the record is written. When the
        // newest bundle is also supported, nothing is written, and any earlier record stays until
        // getLatestVersion clears it.
        if (!latestBundle.version().equals(latestSupportedBundle.version())) {
            // If the latest bundle requires a newer graylog version, persist information
            clusterConfigService.write(LatestIlluminateHubVersion.builder()
                    .latestVersion(latestBundle.version())
                    .requiredGraylogVersion(latestBundle.minimumGraylogVersion())
                    .build());
        }

        // A cached bundle, when present, is the baseline for comparison. Only without one does the
        // active bundle become the baseline.
        Optional<BundleRecord> cachedBundle = bundleService.getCachedBundle();
        com.github.zafarkhaja.semver.Version latestSupportedVersion = latestSupportedBundle.version();
        if (cachedBundle.isPresent()) {
            com.github.zafarkhaja.semver.Version cachedBundleVersion = IlluminateVersionParser.parse(cachedBundle.get().version());

            // Only a strictly higher supported version triggers a download, and the cached version
            // is handed over for deletion afterwards. For example, cached 2.4.0 and supported
            // 2.5.0 installs 2.5.0 and then deletes 2.4.0.
            if (latestSupportedVersion.isHigherThan(cachedBundleVersion)) {
                // If the supported version is higher than the cached version, download, install and update cache.
                downloadInstallAndUpdateCache(latestSupportedVersion.toString(), cachedBundleVersion.toString());
            }
        } else {
            Optional<BundleRecord> installedBundle = bundleService.getActiveBundle();
            if (installedBundle.isPresent()) {
                com.github.zafarkhaja.semver.Version installedBundleVersion = IlluminateVersionParser.parse(installedBundle.get().version());
                // If there is no cached bundle, but there is an installed bundle, download, install and update cache only if the supported version is higher
                // Otherwise, do nothing.
                if (latestSupportedVersion.isHigherThan(installedBundleVersion) && !bundleService.versionExists(latestSupportedVersion.toString())) {
                    // Null means no bundle is deleted. The versionExists check skips the download
                    // when that version is already stored, even though it is not active.
                    downloadInstallAndUpdateCache(latestSupportedVersion.toString(), null);
                }
            } else {
                // If there is no cached bundle and no installed bundle, download, install and update cache.
                downloadInstallAndUpdateCache(latestSupportedVersion.toString(), null);
            }
        }

        LOG.debug("Persisted latest supported Illuminate version [{}].", latestSupportedVersion);
    }

    /**
     * Upload runs first, so a failing download or upload throws before the old bundle is touched.
     * The version reported by the upload record, not the requested string, is passed to
     * deleteAndUpdateCache.
     */
    private void downloadInstallAndUpdateCache(String versionToInstall, String versionToDelete) {
        // Download and install the given bundle version and delete the old version.
        final InputStream bundleInputStream = illuminateHubClient.getBundle(versionToInstall);
        BundleRecord installedBundleRecord = bundleManagementService.upload("illuminate_hub_bundle_v_" + versionToInstall, bundleInputStream);

        bundleService.deleteAndUpdateCache(installedBundleRecord.version());
        // Each of the three delete failures is logged and swallowed, so the new bundle stays
        // installed and the method returns normally.
        if (versionToDelete != null) {
            try {
                bundleManagementService.delete(versionToDelete);
            } catch (BundleNotFoundException ignored) {
                LOG.warn("Attempted to delete cached Illuminate bundle version {} but it did not exist.", versionToDelete);
            } catch (BundleEnabledException ignored) {
                LOG.error("Attempted to delete the active bundle {}.", versionToDelete);
            } catch (BundleOperationException ignored) {
                LOG.warn("Failed to cleanup cached Illuminate bundle file version {}." +
                        "This file will need to be deleted from GridFS manually.", versionToDelete);
            }
        }
    }


}
