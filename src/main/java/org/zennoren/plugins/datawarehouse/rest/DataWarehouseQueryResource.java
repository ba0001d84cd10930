/*
 * Answers POST requests for rows of one stream's archive by passing the request to the injected
 * query service. A caller needs to be authenticated and to hold the data warehouse read
 * permission. Read permission on the requested stream is checked inside the method, before the
 * service is called. A not-found failure from the service becomes a JAX-RS not-found, so the
 * client gets a 404 instead of a server error.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseQueryResult;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataWarehouseQueryRequest;

/**
 * Preview of a stream's archived messages.
 */
@Api(value = "DataWarehouse/Query", description = "Preview data warehouse archives", tags = {"cloud"})
@Path("data_warehouse/query")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseQueryResource extends RestResource implements PluginRestResource {
    private final DataWarehouseQueryService queryService;

    @Inject
    public DataWarehouseQueryResource(DataWarehouseQueryService queryService) {
        this.queryService = queryService;
    }

    @POST
    @ApiOperation("Rows of one stream's archive")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_READ)
    public DataWarehouseQueryResult query(@NotNull DataWarehouseQueryRequest request) {
        // The stream id is only known from the request body, so this check can't be an annotation.
        // It runs before any query work.
        checkPermission(RestPermissions.STREAMS_READ, request.streamId());
        try {
            return queryService.query(request);
        } catch (org.graylog2.database.NotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }
}
