// Stand-in for the host server's own configuration: the runner is a self-managed (not cloud) node.
package org.graylog2;

public class Configuration {
    public boolean isCloud() {
        return false;
    }
}
