/*
 * Combines the stored enabled bundle with this node's processing snapshot into one status. The
 * snapshot changes only on restart, so the two parts can differ after a bundle change.
 */
package org.zennoren.plugins.illuminate.status;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;

public class IlluminateStatusService {
    private final BundleService bundleService;
    private final ProcessingConfigurationManager configurationManager;

    @Inject
    public IlluminateStatusService(BundleService bundleService, ProcessingConfigurationManager configurationManager) {
        this.bundleService = bundleService;
        this.configurationManager = configurationManager;
    }

    public IlluminateStatus getIlluminateStatus() {
        final BundleRecord active = bundleService.getActiveBundle().orElse(null);
        final var processing = configurationManager.getConfiguration();
        // With no enabled bundle the version is null and the pack list is empty; enabled pack ids
        // are sorted so the output order stays stable.
        return new IlluminateStatus(active == null ? null : active.version(),
                active == null ? List.of() : active.enabledPackIds().stream().sorted().toList(),
                processing.bundleVersion(), processing.packFiles());
    }
}
