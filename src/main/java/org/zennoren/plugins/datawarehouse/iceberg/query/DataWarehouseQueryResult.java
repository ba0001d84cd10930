/*
 * Carries a query's outcome status, its rows and its execution stats; the rows are serialized
 * under the JSON name "messages".
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.datawarehouse.iceberg.query.executionstats.ExecutionStats;

public record DataWarehouseQueryResult(@JsonProperty("status") DataWarehouseQueryStatus status,
                                       @JsonProperty("messages") List<DataWarehouseRow> rows,
                                       @JsonProperty("stats") ExecutionStats stats) {
}
