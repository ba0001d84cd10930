/*
 * Exposes Illuminate bundle and pack operations as authenticated JSON REST endpoints under
 * /bundles, each guarded by a Shiro permission. Almost every handler passes its path, query or
 * body values straight to BundleManagementService and turns that service's exceptions into HTTP
 * errors. BundleOperationException becomes 403, a missing bundle 404, an enabled bundle 400, and
 * IllegalArgumentException from the search and filter calls 404. Handlers that enable or disable
 * bundles and packs first read the caller's authentication token from the request headers and pass
 * it on, and enabling calls also pass the current user name. Processing restart and overall status
 * go to the two other injected collaborators.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleNotFoundException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.illuminate.status.IlluminateStatus;
import org.zennoren.plugins.illuminate.status.IlluminateStatusService;
import org.zennoren.plugins.securityapp.common.rest.FilterOptionsRequest;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.ProxiedResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * These class-level settings apply to every endpoint: the caller must be authenticated, and bodies
 * are JSON both ways unless a method overrides this, as upload does with multipart input and
 * plain-text output.
 */
@Api(value = "Illuminate", description = "Illuminate")
@Path("/bundles")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class BundleManagementResource extends RestResource implements PluginRestResource {

    /**
     * Serves every endpoint except processing restart and overall status.
     */
    private final BundleManagementService bundleManagementService;
    /**
     * Used only by restartProcessing.
     */
    private final ProcessingConfigurationManager configurationManager;
    /**
     * Used only by getStatus.
     */
    private final IlluminateStatusService illuminateStatusService;

    @Inject
    public BundleManagementResource(BundleManagementService bundleManagementService,
                                    ProcessingConfigurationManager configurationManager,
                                    IlluminateStatusService illuminateStatusService) {
        this.bundleManagementService = bundleManagementService;
        this.configurationManager = configurationManager;
        this.illuminateStatusService = illuminateStatusService;
    }

    /**
     * Passes the multipart "file" part and its submitted file name to the service's upload, marks
     * the version from the upload result as cached, and returns that version as plain text.
     */
    @POST
    @Timed
    @ApiOperation("Upload Illuminate bundle")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/upload")
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:upload")
    public String upload(@FormDataParam("file") InputStream fileInputStream,
                         @FormDataParam("file") FormDataContentDisposition fileDetails) {

        try {
            // Marking as cached runs only after upload returned without throwing, so a refused
            // upload marks nothing.
            final var uploadedVersion = bundleManagementService.upload(fileDetails.getFileName(), fileInputStream).version();
            bundleManagementService.markUploadedBundleAsCached(uploadedVersion);
            return uploadedVersion;
        } catch (BundleOperationException e) {
            // A service refusal becomes 403 carrying the service message, as in the other write
            // endpoints.
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Requires the upload permission; there is no separate delete permission.
     */
    @DELETE
    @Timed
    @ApiOperation("Delete a disabled Illuminate bundle")
    @Path("/{version}")
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Enabled bundles cannot be deleted"),
            @ApiResponse(code = 403, message = "Illuminate bundle management from the UI is disabled while in Development Mode"),
            @ApiResponse(code = 404, message = "The specified bundle version does not exist")
    })
    @RequiresPermissions("illuminate_bundle_management:upload")
    @AuditEvent(type = "illuminate_bundle_management:bundle:delete")
    public void delete(@ApiParam(name = "version", required = true) @PathParam("version") String version) {

        // Each service failure maps to the status listed in ApiResponses: an unknown version gives
        // 404, an enabled bundle gives 400, and any other BundleOperationException gives 403.
        try {
            this.bundleManagementService.delete(version);
        } catch (BundleNotFoundException e) {
            throw new NotFoundException(e);
        } catch (BundleEnabledException e) {
            throw new BadRequestException(e);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Returns the service's managed bundle list as is, with no paging.
     */
    @GET
    @Timed
    @ApiOperation("List all Illuminate bundles")
    @RequiresPermissions("illuminate_bundle_management:read")
    public List<BundleRecord> listBundles() {
        return this.bundleManagementService.listManagedBundles();
    }

    /**
     * Pages through the packs of one bundle version. Page defaults to 1 and per_page to 15, and
     * both travel with include_deps in PackPaginationParams. An absent query parameter reaches the
     * service as null, because JAX-RS leaves an unset String parameter null.
     */
    @GET
    @Timed
    @Path("/{version}/packs")
    @ApiOperation("List all or search bundle packs")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PaginatedResponse<PackRecord> listPacks(@ApiParam(required = true) @PathParam("version") String version,
                                                   @ApiParam @QueryParam("page") @DefaultValue("1") int page,
                                                   @ApiParam @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                   @ApiParam @QueryParam("query") String query,
                                                   @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            return this.bundleManagementService.searchPaginatedPacks(version, query, new PackPaginationParams(page, perPage, includeDeps));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the service is reported as 404 with its message.
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Paged filter over the packs. When is_new and update_available are absent they arrive as
     * false, because they are primitive booleans with no default. FilterPacksParams then turns a
     * null query into an empty string and strips blank entries from category and tags. The
     * allowableValues for type are Swagger documentation only and are not checked here.
     */
    @GET
    @Timed
    @Path("/latest/search_packs_paginated")
    @ApiOperation("Search packs for the latest bundle.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PaginatedResponse<PackRecord> searchPacksPaginated(@ApiParam @QueryParam("page") @DefaultValue("1") int page,
                                                              @ApiParam @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                              @ApiParam @QueryParam("query") String query,
                                                              @ApiParam @QueryParam("category") List<String> category,
                                                              @ApiParam @QueryParam("tags") List<String> tags,
                                                              @ApiParam @QueryParam("is_new") boolean isNew,
                                                              @ApiParam @QueryParam("update_available") boolean updateAvailable,
                                                              @ApiParam(allowableValues = "PROCESSING,SPOTLIGHT") @QueryParam("type") String type,
                                                              @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps) {
        try {
            return this.bundleManagementService.filterAllPacksPaginated(new PackPaginationParams(page, perPage, includeDeps),
                    new FilterPacksParams(query, category, tags, isNew, updateAvailable, type));
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Unpaginated form of the same filter with an extra include_core flag, which the service
     * receives together with include_deps. Only the packs list from the service result is
     * returned.
     */
    @GET
    @Timed
    @Path("/latest/search_packs")
    @ApiOperation("Filter installed packs based on title, category, subcategory, and tags.")
    @RequiresPermissions("illuminate_bundle_management:read")
    @NoAuditEvent("Does not change any data.")
    public List<PackRecord> filterPacks(@ApiParam @QueryParam("query") String query,
                                        @ApiParam @QueryParam("category") List<String> category,
                                        @ApiParam @QueryParam("tags") List<String> tags,
                                        @ApiParam @QueryParam("is_new") boolean isNew,
                                        @ApiParam @QueryParam("update_available") boolean updateAvailable,
                                        @ApiParam(allowableValues = "PROCESSING,SPOTLIGHT") @QueryParam("type") String type,
                                        @ApiParam @QueryParam("include_deps") @DefaultValue("false") boolean includeDeps,
                                        @ApiParam @QueryParam("include_core") @DefaultValue("false") boolean includeCore) {
        try {
            return this.bundleManagementService.filterAllPacks(new FilterPacksParams(query, category, tags, isNew, updateAvailable, type), includeCore, includeDeps).packs();
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @Path("/latest/summary")
    @ApiOperation("Contents summary for the latest bundle.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public LatestSummaryResponse latestSummary() {
        // Returns the service's summary record unchanged.
        return this.bundleManagementService.latestSummaryResponse();
    }

    /**
     * Read-only despite the PUT verb. The FilterOptionsRequest is read from the JSON body, and
     * NoAuditEvent marks that nothing is changed.
     */
    @PUT
    @Timed
    @Path("/packs/filter_options")
    @ApiOperation("Get all possible categories for Illuminate packs")
    @RequiresPermissions("illuminate_bundle_management:read")
    @NoAuditEvent("Does not change any data.")
    public PackFilterOptions packFilterOptions(@ApiParam(name = "request", required = true) FilterOptionsRequest request) {
        try {
            return this.bundleManagementService.filterOptions(request);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the service becomes 404, as in the search
            // endpoints.
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Deprecated. Enables the given version with empty processing and spotlight pack sets, passing
     * the caller's token and user name.
     */
    @Deprecated
    @POST
    @Timed
    @Path("/{version}")
    @ApiOperation("Enable bundle")
    @RequiresPermissions("illuminate_bundle_management:enable")
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    public void enableBundle(@ApiParam(name = "version", required = true) @PathParam("version") String version,
                             @Context HttpHeaders httpHeaders) {
        try {
            // A missing token throws UnauthorizedException here, which the catch does not convert
            // because it handles only BundleOperationException.
            final String authorizationToken = getAuthorizationToken(httpHeaders);
            this.bundleManagementService.enableBundleWithPacks(version, Set.of(), Set.of(), authorizationToken, getUser());
        } catch (BundleOperationException e) {
                throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Deprecated. request.enabled chooses between installing the listed pack ids for this version
     * and uninstalling them; the uninstall call takes no version or user name. Either way the
     * response is the version's packs as returned by searchPacks after the change.
     */
    @Deprecated
    @POST
    @Timed
    @Path("/{version}/packs")
    @ApiOperation("Enable or disable Processing and Spotlight packs")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> managePacks(@ApiParam(name = "version", required = true) @PathParam("version") String version,
                                        @ApiParam(name = "request", required = true) InstallBundleRequest request,
                                        @Context HttpHeaders httpHeaders) {
        // The token is read before the try, so a missing token surfaces as UnauthorizedException
        // rather than 403.
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            if (request.enabled) {
                this.bundleManagementService.installPacksForBundle(version, request.processingPackIds, request.spotlightPackIds, authorizationToken, getUser());
            } else {
                this.bundleManagementService.uninstallPacksForBundle(request.processingPackIds, request.spotlightPackIds, authorizationToken);
            }
            return this.bundleManagementService.searchPacks(version, "");
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Installs the requested packs through installPacksForLatestBundle, then answers with the
     * packs the service reports as enabled for the enabled bundle, so the response shows the state
     * after the change.
     */
    @POST
    @Timed
    @Path("/latest/enable_packs")
    @ApiOperation("Enable or disable Processing and Spotlight packs. Upgrades to latest cached bundle if available.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> enableCurrentPacks(@ApiParam(name = "request", required = true) PacksRequest request,
                                       @Context HttpHeaders httpHeaders) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            this.bundleManagementService.installPacksForLatestBundle(request.processingPackIds(), request.spotlightPackIds(), authorizationToken, getUser());
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Uninstalls the given pack ids. Unlike the enable endpoints, no user name is passed. The
     * response is the enabled pack list read after the uninstall.
     */
    @POST
    @Timed
    @Path("/latest/disable_packs")
    @ApiOperation("Disable Processing and Spotlight packs. ")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> disableCurrentPacks(@ApiParam(name = "request", required = true) PacksRequest request,
                                               @Context HttpHeaders httpHeaders) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            this.bundleManagementService.uninstallPacksForBundle(request.processingPackIds(), request.spotlightPackIds(), authorizationToken);
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    /**
     * Switches back through the service's enablePreviousBundle and returns the enabled packs
     * afterwards. GET /previous lets a client check first whether a previous version exists.
     */
    @POST
    @Timed
    @Path("/previous/enable_bundle")
    @ApiOperation("Enable previously installed Illuminate version.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    public List<PackRecord> enablePreviousBundle(@Context HttpHeaders httpHeaders) {
        final String authorizationToken = getAuthorizationToken(httpHeaders);

        try {
            this.bundleManagementService.enablePreviousBundle(authorizationToken, getUser());
            return this.bundleManagementService.searchEnabledPacksForEnabledBundle();
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @Path("/previous")
    @ApiOperation("Check if previously installed Illuminate version exists.")
    @RequiresPermissions("illuminate_bundle_management:read")
    public PreviousBundleResponse previousBundleExists() {
        return bundleManagementService.getPreviousBundleVersion();
    }

    /**
     * Reads the token with ProxiedResource.authenticationToken and rejects a null result with
     * Shiro's UnauthorizedException, so no service call receives a null token.
     */
    private String getAuthorizationToken(HttpHeaders httpHeaders) throws UnauthorizedException {
        final String token = ProxiedResource.authenticationToken(httpHeaders);
        if (token == null) {
            throw new UnauthorizedException("An authorization token is required.");
        }
        return token;
    }

    /**
     * Supplies the user name for service calls, using the literal "unknown" when getCurrentUser
     * returns null.
     */
    private String getUser() {
        final var user = getCurrentUser();
        return user == null ? "unknown" : user.getName();
    }

    /**
     * Restarts processing through configurationManager. It requires the install permission and is
     * audited as a processing restart.
     */
    @POST
    @Timed
    @Path("/processing_restart")
    @ApiOperation("Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions("illuminate_bundle_management:install")
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    public void restartProcessing() {
        configurationManager.restart();
    }

    @GET
    @Path("/status")
    @ApiOperation("Get the status of deprecated and current Illuminate installations")
    @RequiresPermissions("illuminate_bundle_management:read")
    public IlluminateStatus getStatus() {
        // Reads the overall status from illuminateStatusService rather than the bundle service.
        return illuminateStatusService.getIlluminateStatus();
    }

    /**
     * Requires the install permission rather than read, so read-only users cannot query it.
     */
    @GET
    @Path("/installation_status")
    @ApiOperation("Get the status of the current Illuminate installation.")
    @RequiresPermissions("illuminate_bundle_management:install")
    public IlluminateInstallationStatus getInstallationStatus() {
        return bundleManagementService.getInstallationStatus();
    }
}
