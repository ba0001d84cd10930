/*
 * Supplies dependency injection with an indexer, building a new one on each get call.
 */
package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Provider;

public class SecurityAppMetricsIndexerProvider implements Provider<SecurityAppMetricsIndexer> {
    @Override
    public SecurityAppMetricsIndexer get() {
        return new SecurityAppMetricsIndexer();
    }
}
