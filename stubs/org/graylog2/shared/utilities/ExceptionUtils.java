// Stand-in for the host's exception helpers.
package org.graylog2.shared.utilities;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The message of the innermost cause, with its class name.
     */
    public static String getRootCauseMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
