// Stand-in for the host's error when a cluster lock is held by someone else.
package org.graylog2.cluster.lock;

public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String message) {
        super(message);
    }
}
