// Stand-in for the host's background system job.
package org.graylog2.system.jobs;

public interface SystemJob {
    void execute();
}
