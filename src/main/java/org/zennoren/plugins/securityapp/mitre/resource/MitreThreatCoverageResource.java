/*
 * Marks a plug-in REST resource rooted at mitre/threat_coverage.
 */
package org.zennoren.plugins.securityapp.mitre.resource;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;

@Path("mitre/threat_coverage")
public class MitreThreatCoverageResource implements PluginRestResource {
}
