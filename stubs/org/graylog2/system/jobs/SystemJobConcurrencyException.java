// Stand-in for the host's error when too many system jobs of a kind run.
package org.graylog2.system.jobs;

public class SystemJobConcurrencyException extends Exception {
    public SystemJobConcurrencyException(String message) {
        super(message);
    }
}
