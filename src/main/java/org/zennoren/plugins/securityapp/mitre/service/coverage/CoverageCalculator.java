package org.zennoren.plugins.securityapp.mitre.service.coverage;

/**
 * Computes how far the enabled detections cover the MITRE ATT&CK techniques.
 */
public interface CoverageCalculator {
}
