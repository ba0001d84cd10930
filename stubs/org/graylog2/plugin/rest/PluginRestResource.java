// Stand-in for the host's marker of a plug-in REST resource.
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
