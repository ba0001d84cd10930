package org.zennoren.plugins.securityapp.metrics;

/**
 * Installs the security metrics content.
 */
public class SecurityMetricsInstaller {
}
