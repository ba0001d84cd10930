// Stand-in for the host's system job runner: runs a submitted job on the caller's thread.
package org.graylog2.system.jobs;

public class SystemJobManager {
    public String submit(SystemJob job) throws SystemJobConcurrencyException {
        job.execute();
        return job.getClass().getSimpleName();
    }
}
