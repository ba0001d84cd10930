/*
 * Runs a data warehouse query request and returns its status, rows and execution stats.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataWarehouseQueryRequest;
import org.graylog2.database.NotFoundException;

public interface DataWarehouseQueryService {
    DataWarehouseQueryResult query(DataWarehouseQueryRequest request) throws NotFoundException;
}
