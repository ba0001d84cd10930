/*
 * Marks a plug-in REST resource rooted at the event_procedures path.
 */
package org.zennoren.plugins.securityapp.events.actions.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;

@Path("event_procedures")
public class EventProcedureResource implements PluginRestResource {
}
