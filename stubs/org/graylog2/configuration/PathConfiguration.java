// Stand-in for the host's data-directory settings, the base of settings beans that use them.
package org.graylog2.configuration;

public abstract class PathConfiguration {
}
