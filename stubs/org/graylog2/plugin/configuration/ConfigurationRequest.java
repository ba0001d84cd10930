// Stand-in for the host's list of settings an input asks for.
package org.graylog2.plugin.configuration;

public class ConfigurationRequest {
}
