/*
 * REST endpoints to list, read, create, update and delete Data Warehouse backends; storage is
 * delegated to DataWarehouseBackendService. Endpoints that take an id first resolve it through
 * backend(), which turns both unknown and malformed ids into 404. Create and update run checkTitle
 * before saving. Update maps the service's IllegalArgumentException to 400, and delete maps its
 * IllegalStateException to 400.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;

import static org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes.DATA_WAREHOUSE_BACKEND_DELETE;
import static org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes.DATA_WAREHOUSE_BACKEND_UPDATE;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE;

/**
 * The stored backends. Titles are unique; a backend whose archives hold data can't be deleted.
 */
@Api(value = "DataWarehouse/Backends", description = "Manage data warehouse backends", tags = {"cloud"})
@Path("data_warehouse/backends")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseBackendResource extends RestResource implements PluginRestResource {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseBackendResource(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @GET
    @ApiOperation("Returns all backends")
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_READ)
    public List<DataWarehouseBackendConfig> list() {
        return backendService.allBackends();
    }

    @GET
    @Path("{backendId}")
    @ApiOperation("Returns one backend")
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseBackendConfig get(@ApiParam(name = "backendId") @PathParam("backendId") String backendId) {
        return backend(backendId);
    }

    @POST
    @ApiOperation("Creates a backend")
    @AuditEvent(type = DATA_WAREHOUSE_BACKEND_UPDATE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig create(@ApiParam(name = "backend", required = true) @NotNull DataWarehouseBackendConfig backend) {
        // A null id means that any existing backend with this title is a conflict.
        checkTitle(null, backend.title());
        // Any id in the request body is replaced by null before saving.
        return backendService.saveBackend(backend.toBuilder().id(null).build());
    }

    @PUT
    @Path("{backendId}")
    @ApiOperation("Updates a backend; the active one must stay accessible")
    @AuditEvent(type = DATA_WAREHOUSE_BACKEND_UPDATE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig update(@ApiParam(name = "backendId") @PathParam("backendId") String backendId,
                                             @ApiParam(name = "backend", required = true) @NotNull DataWarehouseBackendConfig backend) {
        // The lookup runs first so that an unknown id gives 404 before the title check or the
        // save; its result is not used.
        backend(backendId);
        // Passing the path id lets a backend keep its own title while still refusing a title that
        // belongs to another backend.
        checkTitle(backendId, backend.title());
        try {
            // The path id overrides any id in the body. The service reports a rejected update with
            // IllegalArgumentException, which becomes 400 carrying the service's message.
            return backendService.saveBackend(backend.toBuilder().id(backendId).build());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @DELETE
    @Path("{backendId}")
    @ApiOperation("Deletes a backend whose archives hold no data")
    @AuditEvent(type = DATA_WAREHOUSE_BACKEND_DELETE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig delete(@ApiParam(name = "backendId") @PathParam("backendId") String backendId) {
        // This is the same 404 check as in update. An empty result from deleteBackend below also
        // gives 404.
        backend(backendId);
        try {
            // An IllegalStateException from the service becomes 400 with its message, unlike the
            // 404 for an absent backend.
            return backendService.deleteBackend(backendId).orElseThrow(() -> new NotFoundException("Backend " + backendId + " does not exist"));
        } catch (IllegalStateException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    private DataWarehouseBackendConfig backend(String backendId) {
        Optional<DataWarehouseBackendConfig> backend;
        try {
            // The exception is folded into an empty result, so malformed and unknown ids both
            // reach the same 404 below.
            backend = backendService.getBackend(backendId);
        } catch (IllegalArgumentException e) {
            // not a valid id
            backend = Optional.empty();
        }
        return backend.orElseThrow(() -> new NotFoundException("Backend " + backendId + " does not exist"));
    }

    private void checkTitle(String backendId, String title) {
        // StringUtils.isBlank covers null, empty and whitespace-only titles.
        if (StringUtils.isBlank(title)) {
            throw new BadRequestException("A backend needs a title");
        }
        // A match is a conflict only when it belongs to a different backend. For example, updating
        // backend A with A's current title passes, while giving A the title of backend B throws
        // 400.
        backendService.findBackendByTitle(title)
                .filter(existing -> !Objects.equals(existing.id(), backendId))
                .ifPresent(existing -> {
                    throw new BadRequestException("A backend titled <" + title + "> already exists");
                });
    }
}
