// Stand-in for the host's error for a missing database entity.
package org.graylog2.database;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
