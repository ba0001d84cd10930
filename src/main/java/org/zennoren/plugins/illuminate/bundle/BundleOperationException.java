package org.zennoren.plugins.illuminate.bundle;

/**
 * A bundle operation that was refused; unchecked, so the hub service can call the bundle service without handling it.
 */
public class BundleOperationException extends RuntimeException {
    public BundleOperationException(String message) {
        super(message);
    }
}
