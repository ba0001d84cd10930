// Stand-in for the host's feature flags, read from settings of the form feature_flag.NAME=on.
package org.graylog2.featureflag;

import java.util.Properties;

public class FeatureFlags {
    private final Properties settings;

    public FeatureFlags(Properties settings) {
        this.settings = settings;
    }

    public boolean isOn(String feature) {
        return "on".equalsIgnoreCase(settings.getProperty("feature_flag." + feature, "off").trim());
    }
}
