/*
 * Holds a bundle version and flags for new and updated packs, as returned by the latest summary
 * endpoint.
 */
package org.zennoren.plugins.illuminate.rest;

public record LatestSummaryResponse(String version,
                                    boolean newPacksAvailable,
                                    boolean updatedPacksAvailable) {
}
