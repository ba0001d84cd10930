package org.zennoren.plugins.datawarehouse.backendaccess;

/**
 * Handles requests of other nodes to validate access to a file-system backend. With the runner's
 * single node there are none; it keeps the smallest body.
 */
public class FSBackendAccessValidationEventHandler {
}
