/*
 * Thrown when no bundle with the requested version is recorded.
 */
package org.zennoren.plugins.illuminate.bundle;

public class BundleNotFoundException extends BundleOperationException {
    public BundleNotFoundException(String message) {
        super(message);
    }
}
