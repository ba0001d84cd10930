/*
 * REST endpoints to read and partially update the cluster-wide DataWarehouseConfig held by
 * DataWarehouseBackendService. An update lays the JSON changes over the current config's JSON,
 * rebuilds the config object, and lets the service validate and store it. A failure at either step
 * becomes a 400 response.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;

import static org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes.DATA_WAREHOUSE_CONFIGURATION_UPDATE;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE;

/**
 * The cluster-wide Data Warehouse config: the active backend, retention and tuning values.
 */
@Api(value = "DataWarehouse/Config", description = "Manage the data warehouse config", tags = {"cloud"})
@Path("data_warehouse/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseConfigResource extends RestResource implements PluginRestResource {
    private final DataWarehouseBackendService backendService;
    private final ObjectMapper objectMapper;

    @Inject
    public DataWarehouseConfigResource(DataWarehouseBackendService backendService, ObjectMapper objectMapper) {
        this.backendService = backendService;
        this.objectMapper = objectMapper;
    }

    @GET
    @ApiOperation("Returns the config")
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseConfig get() {
        return backendService.getConfig();
    }

    /**
     * Changes the given values and keeps the others. Setting "active_backend" activates, switches
     * or (with null) disables a backend; switching away from a backend that holds data is refused.
     */
    @PUT
    @ApiOperation("Changes values of the config")
    @AuditEvent(type = DATA_WAREHOUSE_CONFIGURATION_UPDATE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseConfig update(@ApiParam(name = "changes", required = true) @NotNull ObjectNode changes) {
        final DataWarehouseConfig config;
        try {
            // Working on JSON trees gives a partial update: keys missing from the request keep
            // their current values. For example, current {"a": 1, "b": 2} with changes {"b": 3}
            // gives {"a": 1, "b": 3}, and an explicit JSON null overwrites a value.
            final ObjectNode current = objectMapper.valueToTree(backendService.getConfig());
            // setAll replaces top-level keys only, so a nested object in the changes replaces the
            // whole current value instead of being merged into it. A merged tree that can't be
            // mapped to DataWarehouseConfig makes treeToValue throw, which becomes 400.
            config = objectMapper.treeToValue(current.setAll(changes), DataWarehouseConfig.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new BadRequestException("Invalid config: " + e.getMessage());
        }
        try {
            // writeConfig applies its own checks. Its IllegalArgumentException and
            // IllegalStateException become 400, and the response is the config it returns.
            return backendService.writeConfig(config);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BadRequestException(e.getMessage());
        }
    }
}
