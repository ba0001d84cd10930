// Stand-in for the host's settings of an input, as given to its codec.
package org.graylog2.plugin.configuration;

import java.util.Map;

public class Configuration {
    private final Map<String, Object> source;

    public Configuration(Map<String, Object> source) {
        this.source = source;
    }

    public Map<String, Object> getSource() {
        return source;
    }
}
