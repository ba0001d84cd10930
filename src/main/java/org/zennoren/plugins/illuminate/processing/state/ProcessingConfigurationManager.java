/*
 * Keeps one snapshot per node of which processing packs run and from which bundle; restart
 * rebuilds it from the enabled bundle record and its stored files, and getConfiguration returns
 * the current one. The snapshot sits in a volatile field and is replaced whole, so readers on
 * other threads see either the old or the new one. Before the first restart it is empty with a
 * null version.
 */
package org.zennoren.plugins.illuminate.processing.state;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Illuminate processing configuration of this node: the enabled bundle's enabled processing packs and the files
 * each of them holds. It changes only when processing is restarted.
 */
@Singleton
public class ProcessingConfigurationManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingConfigurationManager.class);
    public static final String PROCESSING_PACK_TYPE = "PROCESSING";

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private volatile ProcessingConfiguration configuration = new ProcessingConfiguration(null, Map.of());

    public record ProcessingConfiguration(String bundleVersion, Map<String, List<String>> packFiles) {
    }

    @Inject
    public ProcessingConfigurationManager(BundleService bundleService, BundleContentResolver bundleContentResolver) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
    }

    /**
     * Reloads the configuration from the enabled bundle; with no enabled bundle nothing is processed.
     */
    public void restart() {
        final BundleRecord bundle = bundleService.getActiveBundle().orElse(null);
        if (bundle == null) {
            configuration = new ProcessingConfiguration(null, Map.of());
        } else {
            // If no file is stored for this version this throws, and the previous snapshot stays
            // in place.
            final BundleContent content = bundleContentResolver.getBundleContent(bundle.version());
            // A LinkedHashMap keeps the bundle's pack order, so the map and the log line list
            // packs in that order.
            final Map<String, List<String>> packFiles = new LinkedHashMap<>();
            // Only packs that are both enabled and of PROCESSING type count; each maps to the
            // names of the files readPackFiles returns for its id.
            bundle.packs().stream()
                    .filter(pack -> pack.enabled() && PROCESSING_PACK_TYPE.equals(pack.type()))
                    .forEach(pack -> packFiles.put(pack.packId(), content.readPackFiles(pack.packId()).stream().map(BundleFile::name).toList()));
            configuration = new ProcessingConfiguration(bundle.version(), packFiles);
        }
        LOG.info("Illuminate processing restarted with bundle [{}] and packs {}", configuration.bundleVersion(), configuration.packFiles().keySet());
    }

    public ProcessingConfiguration getConfiguration() {
        return configuration;
    }
}
