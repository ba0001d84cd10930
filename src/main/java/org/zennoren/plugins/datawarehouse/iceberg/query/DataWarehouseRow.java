package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * This class represents a single row of data from Datawarehouse
 * @param dataWarehouseMessage - dynamic key value map of event fields
 */
public record DataWarehouseRow(@JsonProperty("message") Map<String, Object> dataWarehouseMessage) {
}
