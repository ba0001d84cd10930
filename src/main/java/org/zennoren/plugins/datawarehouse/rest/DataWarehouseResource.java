/*
 * Exposes the data warehouse REST API under data_warehouse, where callers list archives, read and
 * change per-stream archiving configuration, schedule retrieval, deletion and optimize jobs,
 * follow or cancel jobs, and estimate restore sizes. Each call passes two permission layers: a
 * data warehouse permission on the method, plus a per-stream permission checked with isPermitted
 * or checkPermission. Endpoints that take one stream id reject the whole call when that stream is
 * not allowed, while bulk endpoints quietly drop the streams the caller may not use. Time ranges
 * arrive as ISO-8601 strings, are parsed with Instant.parse and go into DataWarehouseFilterFactory
 * before the service schedules the work.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataWarehouseEstimationService;
import org.zennoren.plugins.datawarehouse.DataWarehouseJobProgress;
import org.zennoren.plugins.datawarehouse.DataWarehouseService;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_OPTIMIZE;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_READ;
import static org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE;

/**
 * Class-level annotations require authentication for every endpoint and default to JSON in and
 * out; optimize overrides the consumed type with a wildcard.
 */
@Api(value = "DataWarehouse", description = "Manage data warehouse", tags = {"cloud"})
@Path("data_warehouse")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseResource extends RestResource implements PluginRestResource {

    // Used only by retrieve, to log failures that become 500 responses.
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseResource.class);
    // Three collaborators: the main service for archives and jobs, the estimation service for
    // size_estimate, and the configuration service for per-stream settings.
    private final DataWarehouseService dataWarehouseService;
    private final DataWarehouseEstimationService dataWarehouseEstimationService;
    private final DataWarehouseConfigurationService dataWarehouseConfigurationService;

    @Inject
    public DataWarehouseResource(DataWarehouseService dataWarehouseService,
                                 DataWarehouseEstimationService dataWarehouseEstimationService,
                                 DataWarehouseConfigurationService dataWarehouseConfigurationService) {
        this.dataWarehouseService = dataWarehouseService;
        this.dataWarehouseEstimationService = dataWarehouseEstimationService;
        this.dataWarehouseConfigurationService = dataWarehouseConfigurationService;
    }

    // Lists archives a page at a time; the service gets a STREAMS_READ predicate, so the stream
    // filtering happens inside getArchives and not here.
    @GET
    @ApiOperation("Returns all archives")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_READ)
    public PageListResponse<DataWarehouseArchive> getArchives(
            @ApiParam(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataWarehouseService.getArchives(
                streamPermissionPredicate(RestPermissions.STREAMS_READ),
                paginationParams
        );
    }

    // A POST that only reads: the id list travels in the body, so no audit event is recorded.
    @POST
    @Path("stream/config")
    @ApiOperation("Get data warehouse configurations for given stream ids")
    @NoAuditEvent("No data is changed.")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_READ)
    public List<DataWarehouseArchivingConfiguration> getStreamConfigs(
            @ApiParam(name = "streamId", required = true) @NotNull GetStreamConfigsRequest request) {
        // All or nothing: one unreadable stream id makes the whole request fail with 403, even if
        // the other ids are readable; an empty list passes straight through.
        for (var streamId : request.streamIds()) {
            if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
                throw new ForbiddenException("Not allowed to read data warehouse configuration for streamId: " + streamId);
            }
        }

        // Runs only after every id has passed the read check.
        return dataWarehouseConfigurationService.getByStreamIds(request.streamIds());
    }

    // The body carries stream ids and the target enabled flag, as the example default shows.
    @POST
    @Path("stream/config/enable")
    @ApiOperation("Set enabled status for a list of configuration ids")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_STREAM_CONFIG_UPDATE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public void toggleConfigEnableStatus(@ApiParam(name = "enable", defaultValue = "{\"stream_ids\": [], \"enabled\": true}", required = true) @NotNull DataWarehouseConfigEnableRequest enabledRequest) {
        // Instead of checking here, this passes a STREAMS_EDIT predicate to enable, so how
        // unpermitted ids are treated is decided by the configuration service.
        dataWarehouseConfigurationService.enable(streamPermissionPredicate(RestPermissions.STREAMS_EDIT), enabledRequest);
    }

    // Needs the global config-update permission plus edit rights on this one stream.
    @POST
    @Path("stream/{streamId}/retention_time")
    @ApiOperation("Overwrites the global retention configuration for a specific stream")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_STREAM_CONFIG_UPDATE)
    @RequiresPermissions(DATA_WAREHOUSE_CONFIG_UPDATE)
    public void setArchiveRetentionTime(@ApiParam(name = "streamId") @PathParam("streamId") String streamId,
                                        @ApiParam(name = "retention_time_change_request") RetentionTimeChangeRequest retentionTimeChangeRequest) {
        // The stream check runs before the service is called, so a stream without edit rights is
        // never changed.
        if (!isPermitted(RestPermissions.STREAMS_EDIT, streamId)) {
            throw new ForbiddenException("Not allowed to update data warehouse retentionTime settings for streamId " + streamId);
        }

        dataWarehouseConfigurationService.setArchiveRetentionTime(streamId, retentionTimeChangeRequest.retentionTime());
    }


    // Read permission on the stream is checked before looking up the configuration, so a caller
    // without access gets 403 rather than learning whether a configuration exists.
    @GET
    @Path("stream/{streamId}/config")
    @ApiOperation("Get data warehouse configuration for a stream id")
    @RequiresPermissions(DATA_WAREHOUSE_READ)
    public DataWarehouseArchivingConfiguration getStreamConfig(@ApiParam(name = "streamId") @PathParam("streamId") @NotNull String streamId) {
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read data warehouse configuration for streamId: " + streamId);
        }
        // An empty Optional from the service becomes 404.
        return dataWarehouseConfigurationService.getByStreamId(streamId).orElseThrow(() -> new NotFoundException("Data warehouse configuration for " + streamId + " does not exist"));
    }

    // Same flow as getStreamConfig, but reads the archive from the main service.
    @GET
    @Path("stream/{streamId}/archive")
    @ApiOperation("Get data warehouse archive for a stream id")
    @RequiresPermissions(DATA_WAREHOUSE_READ)
    public DataWarehouseArchive getDataWarehouseArchive(@ApiParam(name = "streamId") @PathParam("streamId") @NotNull String streamId) {
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read data warehouse archive for streamId: " + streamId);
        }
        // A missing archive maps to 404 with the stream id in the message.
        return dataWarehouseService.getArchiveByStreamId(streamId).orElseThrow(() -> new NotFoundException("Data warehouse archive for " + streamId + " does not exist"));
    }

    // action is passed through unchanged to the service, which validates it. Zero defaults for
    // file size and snapshot count, and the empty default for expire_snapshots_older_than, are
    // also forwarded as they are.
    @POST
    @Path("stream/{streamId}/optimize/{action}")
    @ApiOperation("Optimize Data Warehouse files for the given stream.")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_JOB_OPTIMIZE)
    @Consumes(MediaType.WILDCARD)
    public void optimize(@ApiParam(name = "streamId") @PathParam("streamId") @NotBlank String streamId,
                         @ApiParam(name = "action") @PathParam("action") @NotBlank String action,
                         @ApiParam(name = "target_file_size_bytes") @QueryParam("target_file_size_bytes") @DefaultValue("0") long targetFileSizeBytes,
                         @ApiParam(name = "retain_last_num_snapshots") @QueryParam("retain_last_num_snapshots") @DefaultValue("0") int retainLastNumSnapshots,
                         @ApiParam(name = "expire_snapshots_older_than") @QueryParam("expire_snapshots_older_than") @DefaultValue("") String expireSnapshotsOlderThan) {
        // Both checks are scoped to this stream id: edit rights on the stream and the optimize
        // permission.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        checkPermission(DATA_WAREHOUSE_OPTIMIZE, streamId);

        try {
            // The service's exceptions are turned into HTTP codes: IllegalStateException gives 404
            // and IllegalArgumentException gives 400, both keeping the service's message.
            dataWarehouseService.scheduleDataOptimize(streamId, action, targetFileSizeBytes, retainLastNumSnapshots, expireSnapshotsOlderThan);
        } catch (IllegalStateException e) {
            throw new NotFoundException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    // Lists job progress for every stream the caller may read; the endpoint needs the restore
    // permission.
    @GET
    @Path("jobs/progress")
    @ApiOperation("Get archive progress")
    @RequiresPermissions(DATA_WAREHOUSE_RESTORE)
    public Map<String, Object> progress() {
        // getProgress is called with null for the stream id, and the returned jobs are then
        // narrowed to streams readable by the caller.
        var progress = dataWarehouseService.getProgress(null).stream()
                .filter(jobProgress -> streamPermissionPredicate(RestPermissions.STREAMS_READ).test(jobProgress.streamId()))
                .toList();
        // in_progress is the count after filtering; for example, 5 jobs with 2 on unreadable
        // streams yields in_progress 3 and a list of 3.
        return Map.of("in_progress", progress.size(), "progress", progress);
    }

    // Per-stream variant: read access to that stream is checked first, and the service's list is
    // returned without further filtering.
    @GET
    @Path("jobs/progress/{streamId}")
    @ApiOperation("Get job progresses for a specific stream id")
    @RequiresPermissions(DATA_WAREHOUSE_RESTORE)
    public Map<String, Object> progress(
            @ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId) {
        checkPermission(RestPermissions.STREAMS_READ, streamId);
        var progress = dataWarehouseService.getProgress(streamId);
        // Map.of builds an immutable response; progress must not be null, or Map.of throws.
        return Map.of("in_progress", progress.size(), "progress", progress);
    }

    // Schedules restoring archived data for several streams and returns 202 at once; the work runs
    // as a job whose progress shows under jobs/progress.
    @POST
    @Path("jobs/retrieve")
    @ApiOperation("Restores the requested Archives")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_JOB_RESTORE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    public Response retrieve(
            @ApiParam(name = "retrieval_bulk_request", defaultValue = "{\"stream_ids\": [], \"inclusion_type\": \"BOTH\", \"field_filters\": []}") RetrievalBulkRequest retrievalBulkRequest,
            @ApiParam(name = "from") @QueryParam("from") String from,
            @ApiParam(name = "to") @QueryParam("to") String to) {
        // Only null is checked here; an empty or malformed string gets through and fails later in
        // Instant.parse, which maps it to 400.
        if (from == null || to == null) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // Missing field_filters counts as no filters.
        final Set<RetrievalFilter> retrievalFilters = retrievalBulkRequest.retrievalFieldFilters().orElse(Set.of());
        // Caps the filters at three: four or more distinct filters in the set give 400.
        if (retrievalFilters.size() > 3) {
            throw new BadRequestException("Only allowed to configure up to 3 filters");
        }

        // Streams the caller cannot edit are dropped without error, so the set may end up empty
        // and is still scheduled.
        final Set<String> permittedStreamIds = retrievalBulkRequest.streamIds().stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_EDIT))
                .collect(Collectors.toSet());

        try {
            // Instant.parse wants an ISO-8601 instant in UTC, ending in Z.
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);

            // Combines the time range, inclusion type and field filters into the single filter
            // passed to the scheduler.
            final DataWarehouseFilter dataWarehouseFilter = DataWarehouseFilterFactory.create(fromInstant, toInstant, retrievalBulkRequest.inclusionType(), retrievalFilters);

            dataWarehouseService.scheduleArchiveRetrieval(permittedStreamIds, dataWarehouseFilter);
        } catch (DateTimeParseException e) {
            // Bad timestamps become 400; this catch has to come before the generic one, which
            // would otherwise turn them into 500.
            throw new BadRequestException("Parsing from/to timestamps failed", e);
        } catch (Exception e) {
            // Any other failure, from building the filter or from scheduling, is logged with the
            // permitted ids and rethrown as 500 carrying the original message.
            LOG.warn("Failed to schedule archive retrieve for stream IDs: {}", permittedStreamIds, e);
            throw new InternalServerErrorException(
                    StringUtils.f("Failed to schedule archive retrieve for stream IDs %s: %s",
                            permittedStreamIds,
                            e.getMessage()
                    ),
                    e
            );
        }

        // 202 means the retrieval was queued, not finished.
        return Response.accepted().build();
    }

    // Cancels by job trigger id and returns 202 once cancelJob returns.
    @DELETE
    @Path("jobs/{jobId}")
    @ApiOperation("Cancel specified data warehouse job")
    @RequiresPermissions(DATA_WAREHOUSE_RESTORE)
    @Produces(MediaType.APPLICATION_JSON)
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_TRIGGER_CANCEL)
    public Response cancel(@ApiParam(name = "jobId", required = true) @PathParam("jobId") String jobTriggerId) {
        dataWarehouseService.cancelJob(jobTriggerId);
        return Response.accepted().build();
    }

    // Removes one restored copy, found by stream and restore operation id, and answers 204 with no
    // body.
    @DELETE
    @Path("/archive/{streamId}/retrieved/{restoredOperationId}")
    @ApiOperation("Delete retrieved Archive")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_DELETE)
    public Response deleteRestoredArchive(@ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId,
                                          @ApiParam(name = "restoredOperationId", required = true) @PathParam("restoredOperationId") String restoredOperationId) {
        // Edit rights on the stream are needed in addition to the delete permission.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        dataWarehouseService.deleteRestoredArchive(streamId, restoredOperationId);
        return Response.noContent().build();
    }

    // Schedules deletions from archives, either in a time range or in full, and returns 202.
    @POST
    @Path("jobs/delete")
    @ApiOperation("Delete data from the requested Archives")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_JOB_DELETE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_DELETE)
    public Response delete(
            @ApiParam(name = "stream_ids", defaultValue = "{ \"stream_ids\": [] }") DataWarehouseDeletionBulkRequest archiveDeletionBulkRequest,
            @ApiParam(name = "from") @QueryParam("from") String from,
            @ApiParam(name = "to") @QueryParam("to") String to,
            @ApiParam(name = "full_delete") @QueryParam("full_delete") boolean fullDelete,
            @ApiParam(name = "wipe_restores") @QueryParam("wipe_restores") boolean wipeRestores) {
        // from and to are needed only when full_delete is false; isBlank also rejects empty or
        // whitespace-only values.
        if (!fullDelete && (org.apache.commons.lang3.StringUtils.isBlank(from) || org.apache.commons.lang3.StringUtils.isBlank(to))) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // wipe_restores=true with full_delete=false is a 400; if from or to is blank as well, the
        // earlier check fires first.
        if (wipeRestores && !fullDelete) {
            throw new BadRequestException("wipe_restores only works in combination with full_delete");
        }

        // Both stay null for a full delete, and null is what the scheduler receives then.
        Instant fromInstant = null, toInstant = null;
        // Timestamps are parsed only for range deletes, so a full delete with garbage from/to is
        // still accepted.
        if (!fullDelete) {
            try {
                fromInstant = Instant.parse(from);
                toInstant = Instant.parse(to);
            } catch (DateTimeParseException e) {
                throw new BadRequestException("Parsing from/to timestamps failed", e);
            }
        }

        // Unlike retrieve, this keeps a List, so order and duplicate ids from the body are
        // preserved; streams without edit rights are dropped without error.
        final List<String> permittedStreamIds = archiveDeletionBulkRequest.streamIds().stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_EDIT))
                .toList();
        dataWarehouseService.scheduleArchiveDeletions(permittedStreamIds, fromInstant, toInstant, fullDelete, wipeRestores);

        return Response.accepted().build();
    }

    // Estimates restore size for the readable streams over a time range; inclusion_type defaults
    // to BOTH and field_filters is optional.
    @POST
    @Path("size_estimate")
    @ApiOperation("Get an archive estimate overview for a list of streams")
    @RequiresPermissions(DATA_WAREHOUSE_RESTORE)
    public SizeEstimatesOverview restoreEstimate(
            @ApiParam(name = "stream_ids", required = true) @QueryParam("stream_ids") List<String> streamIds,
            @ApiParam(name = "from", required = true) @QueryParam("from") String from,
            @ApiParam(name = "to", required = true) @QueryParam("to") String to,
            @ApiParam(name = "inclusion_type") @QueryParam("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType,
            @ApiParam(name = "field_filters") Optional<Set<RetrievalFilter>> retrievalFieldFilters)
            throws NotFoundException {
        // isAnyBlank covers a null, empty or blank from or to; a missing or empty stream_ids list
        // is rejected as well.
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(from, to) || streamIds == null || streamIds.isEmpty()) {
            throw new BadRequestException("Missing required query parameters <stream_id>, <from>, or <to>");
        }

        final Set<RetrievalFilter> retrievalFilters = retrievalFieldFilters.orElse(Set.of());

        try {
            // Each stream_ids value goes through splitByComma before the read-permission filter,
            // so the ids checked are the split results, not the raw query values.
            final Set<String> permittedStreamIds = StringUtils.splitByComma(streamIds).stream()
                    .filter(streamPermissionPredicate(RestPermissions.STREAMS_READ))
                    .collect(Collectors.toSet());

            // Parsing happens inside the try so a malformed timestamp becomes 400; other
            // exceptions propagate unchanged.
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);

            // Filters are built the same way as in retrieve, but this endpoint does not cap their
            // count.
            final DataWarehouseFilter dataWarehouseFilter = DataWarehouseFilterFactory.create(fromInstant, toInstant, inclusionType, retrievalFilters);
            return dataWarehouseEstimationService.estimateSize(permittedStreamIds, dataWarehouseFilter);
        } catch (DateTimeParseException e) {
            // The parser's localized message is added so the client can see which part failed.
            throw new BadRequestException("Invalid date format given for <from> or <to>: " + e.getLocalizedMessage());
        }
    }

    // Evaluated lazily for each id at test time; callers pass STREAMS_READ for read endpoints and
    // STREAMS_EDIT for endpoints that change data or start jobs.
    private Predicate<String> streamPermissionPredicate(String streamPermissionsSetLevel) {
        return streamId -> isPermitted(streamPermissionsSetLevel, streamId);
    }

    // Lists the catalogue of fields a retrieval filter may target.
    @GET
    @Path("/filterable_fields")
    @ApiOperation("Returns all filterable fields in an archive")
    @RequiresPermissions(DATA_WAREHOUSE_READ)
    public List<FilterTypeInfo> filterableFields() {
        // Map.ofEntries has no defined iteration order, so clients should not rely on the order of
        // this list.
        return FilterTypeInfo.ALL_FILTERS.values().stream().toList();
    }

    // Body of getStreamConfigs; streamIds is walked entry by entry for the read check.
    public record GetStreamConfigsRequest(List<String> streamIds) {
    }
}
