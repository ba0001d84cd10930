package org.zennoren.plugins.datawarehouse.output;

/**
 * Selects the archive of routed messages. It keeps the smallest body until messages are routed.
 */
public class DataWarehouseArchiveSelectionService {
}
