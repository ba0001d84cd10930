/*
 * Marks a plug-in REST resource rooted at security_events/notifications, with no endpoints of its
 * own.
 */
package org.zennoren.plugins.securityapp.events.rest;

import jakarta.ws.rs.Path;

import org.graylog2.plugin.rest.PluginRestResource;

@Path("security_events/notifications")
public class SecurityEventNotificationResource implements PluginRestResource {
}
