package org.zennoren.plugins.illuminate.bundle;

import java.util.List;

import org.zennoren.plugins.illuminate.rest.PackRecord;

/**
 * Packs of one bundle version.
 */
public record BundlePacks(String version, List<PackRecord> packs) {
}
