/*
 * An empty interface with no methods, implemented by ThreatCoverageSystemStateServiceImpl.
 */
package org.zennoren.plugins.securityapp.mitre.service;

public interface ThreatCoverageSystemStateService {
}
