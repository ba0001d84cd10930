package org.zennoren.plugins.illuminate.rest;

/**
 * A 1-based page of packs; includeDeps keeps packs that other packs of the bundle require.
 */
public record PackPaginationParams(int page, int perPage, boolean includeDeps) {
}
