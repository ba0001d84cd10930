/*
 * Request body that carries a list of stream ids, read from stream_ids.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record DataWarehouseDeletionBulkRequest(@JsonProperty("stream_ids") List<String> streamIds) {
}
