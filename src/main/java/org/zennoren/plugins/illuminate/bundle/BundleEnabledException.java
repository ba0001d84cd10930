/*
 * Thrown when an operation is refused because the bundle is enabled.
 */
package org.zennoren.plugins.illuminate.bundle;

public class BundleEnabledException extends BundleOperationException {
    public BundleEnabledException(String message) {
        super(message);
    }
}
