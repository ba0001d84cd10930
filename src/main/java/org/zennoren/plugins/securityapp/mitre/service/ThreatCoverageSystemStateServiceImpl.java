/*
 * Implements the empty ThreatCoverageSystemStateService interface and adds no state or behaviour.
 */
package org.zennoren.plugins.securityapp.mitre.service;

public class ThreatCoverageSystemStateServiceImpl implements ThreatCoverageSystemStateService {
}
