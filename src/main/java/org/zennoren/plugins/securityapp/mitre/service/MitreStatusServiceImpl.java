/*
 * Implements MitreStatusService without adding members of its own.
 */
package org.zennoren.plugins.securityapp.mitre.service;

public class MitreStatusServiceImpl implements MitreStatusService {
}
