package org.zennoren.plugins.securityapp.metrics;

/**
 * Writes security metrics documents to their index.
 */
public class SecurityAppMetricsIndexer {
}
