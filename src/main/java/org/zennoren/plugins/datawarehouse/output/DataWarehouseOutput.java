package org.zennoren.plugins.datawarehouse.output;

/**
 * The "data-warehouse" message output of streams. It keeps the smallest body until messages are
 * routed to it.
 */
public class DataWarehouseOutput {
}
