package org.zennoren.plugins.datawarehouse.iceberg.query;

/**
 * An enumeration of individual statuses that DatawarehouseQueryService can respond to the requester
 */
public enum DataWarehouseQueryStatus {
    OK,
    /**
     * ERROR and TIMEOUT results can still carry the rows gathered before the query stopped.
     */
    ERROR,
    TIMEOUT
}
