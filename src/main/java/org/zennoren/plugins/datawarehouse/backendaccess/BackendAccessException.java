package org.zennoren.plugins.datawarehouse.backendaccess;

/**
 * The storage of a backend can't be used.
 */
public class BackendAccessException extends Exception {
    public BackendAccessException(String message) {
        super(message);
    }
}
