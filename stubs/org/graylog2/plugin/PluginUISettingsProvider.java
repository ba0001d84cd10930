// Stand-in for the host's per-plug-in settings handed to the web interface.
package org.graylog2.plugin;

import java.util.Map;

public interface PluginUISettingsProvider {
    Map<String, Object> pluginSettings();
}
