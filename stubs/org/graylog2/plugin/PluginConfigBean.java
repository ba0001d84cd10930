// Stand-in for the host's marker of a plug-in settings bean whose @Parameter fields the host fills and binds by name.
package org.graylog2.plugin;

public interface PluginConfigBean {
}
