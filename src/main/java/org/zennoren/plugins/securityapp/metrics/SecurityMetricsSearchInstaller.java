package org.zennoren.plugins.securityapp.metrics;

/**
 * The search behind the security metrics, shipped with the plug-in.
 */
public class SecurityMetricsSearchInstaller {
    public static final String SEARCH_ID = "6617a3e0c9d5f1b2a3e4d5f6";

    public record MetricsSearch(String id) {
    }

    public static MetricsSearch loadSearch() {
        return new MetricsSearch(SEARCH_ID);
    }
}
