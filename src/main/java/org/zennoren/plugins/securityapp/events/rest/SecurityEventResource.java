/*
 * Serves security event records over HTTP by passing each request to SecurityEventService,
 * together with the calling subject and, where the service needs one, a SearchUser of the current
 * user. Reads require the read permission and changes require the edit permission; each change
 * names its audit event type. Create, update and the bulk edits go through badRequestOnRefusal.
 * get maps only IllegalArgumentException, and list, search, filterOptions and getEvents map none.
 * list and search both end in findPaginated, one built from query parameters and the other from a
 * JSON body whose missing values get defaults.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.plugins.securityapp.SecurityAppPermissions;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Security events: one endpoint per call of {@link SecurityEventService}. A request the service refuses
 * (unknown event, status or owner) answers 400; an event found nowhere answers 404.
 */
@Path("security_events")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SecurityEventResource extends RestResource implements PluginRestResource {
    /**
     * The JSON body of search; any field may be missing. search fills in defaults: a page below 1
     * becomes 1, a per_page of 0 or less becomes 50, a missing timerange becomes the last 86400
     * seconds, a missing sort becomes timestamp and a missing order becomes descending.
     */
    public record SearchRequest(@JsonProperty("page") int page,
                                @JsonProperty("per_page") int perPage,
                                @JsonProperty("timerange") TimeRange timerange,
                                @JsonProperty("query") String query,
                                @JsonProperty("filters") SecurityEventsFilter filters,
                                @JsonProperty("sort") String sort,
                                @JsonProperty("order") SortOrder order) {
    }

    /**
     * One body serves all three bulk edits; each endpoint reads the ids plus only its own field,
     * which is owner, status or notes.
     */
    public record BulkRequest(@JsonProperty("event_ids") List<String> eventIds,
                              @JsonProperty("owner") String owner,
                              @JsonProperty("status") SecurityEvent.Status status,
                              @JsonProperty("notes") String notes) {
    }

    /**
     * The ids asked for by getEvents, whose order the answer keeps.
     */
    public record EventIdsRequest(@JsonProperty("event_ids") List<String> eventIds) {
    }

    private final SecurityEventService securityEventService;

    @Inject
    public SecurityEventResource(SecurityEventService securityEventService) {
        this.securityEventService = securityEventService;
    }

    @GET
    @Path("event/{event_id}")
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_READ)
    public SecurityEventResponse get(@PathParam("event_id") String eventId) {
        // The service reports an unknown event with IllegalArgumentException. Its message, or the
        // text null when there is none, becomes the JSON message of the 404, and the exception is
        // kept as the cause.
        try {
            return securityEventService.getSecurityEventResponse(eventId, getSubject());
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("message", String.valueOf(e.getMessage()))).build(), e);
        }
    }

    /**
     * Lists events; mongo_filters are "field:value" terms of the stored records (such as status:'NEW,CLOSED'
     * or owner:NAME), opensearch_filters are search clauses over the indexed events.
     */
    @GET
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_READ)
    public PaginatedResponse<SecurityEvent> list(@QueryParam("page") @DefaultValue("1") int page,
                                                 @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                 @QueryParam("range") @DefaultValue("86400") int range,
                                                 @QueryParam("alerts") @DefaultValue("INCLUDE") EventsSearchFilter.Alerts alerts,
                                                 @QueryParam("query") @DefaultValue("") String query,
                                                 @QueryParam("mongo_filters") @DefaultValue("") String mongoFilters,
                                                 @QueryParam("opensearch_filters") @DefaultValue("") String openSearchFilters,
                                                 @QueryParam("sort") @DefaultValue("timestamp") String sort,
                                                 @QueryParam("order") @DefaultValue("desc") String order) {
        // range counts seconds back from now, so the default 86400 covers the last day. The order
        // text is parsed by SortOrder.fromString, and the current user's time zone id goes along
        // with the query.
        return securityEventService.findPaginated(page, perPage, new RelativeRange(range), alerts, query, mongoFilters,
                openSearchFilters, sort, SortOrder.fromString(order), timeZone(), getSubject());
    }

    @POST
    @Path("search")
    @NoAuditEvent("Only searches")
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_READ)
    public PaginatedResponse<SecurityEvent> search(SearchRequest request) {
        // The alerts choice is the filters' one; both paths of the service read it.
        final SecurityEventsFilter filters = request.filters() == null ? SecurityEventsFilter.builder().build() : request.filters();
        // Example: page 0 with per_page -5 becomes page 1 with 50 per page. The filter's alerts
        // value is turned into EventsSearchFilter.Alerts by constant name, so both enums must keep
        // the same names; otherwise valueOf throws, and this method does not catch it. A body
        // without filters gets builder defaults, which have empty sets and no alerts, so the
        // search uses INCLUDE.
        return securityEventService.findPaginated(Math.max(request.page(), 1), request.perPage() > 0 ? request.perPage() : 50,
                request.timerange() == null ? new RelativeRange(86400) : request.timerange(),
                EventsSearchFilter.Alerts.valueOf(filters.alerts().orElse(SecurityEventsFilter.Alerts.INCLUDE).name()), request.query(), filters,
                request.sort() == null ? "timestamp" : request.sort(),
                request.order() == null ? SortOrder.DESCENDING : request.order(), timeZone(), getSubject());
    }

    @POST
    @AuditEvent(type = SecurityEventAuditEventTypes.SECURITY_EVENT_CREATE)
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_EDIT)
    public SecurityEvent create(CreateSecurityEventRequest request) {
        // On success the new record is returned as stored by the service.
        return badRequestOnRefusal(() -> securityEventService.createSecurityEvent(request, getSubject()));
    }

    @PUT
    @Path("event/{event_id}")
    @AuditEvent(type = SecurityEventAuditEventTypes.SECURITY_EVENT_UPDATE)
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_EDIT)
    public SecurityEventUpsert update(@PathParam("event_id") String eventId, UpdateSecurityEventRequest request) {
        // The answer carries the record and a flag telling whether this call created it.
        return badRequestOnRefusal(() -> securityEventService.upsertSecurityEvent(eventId, request, getSubject(), searchUser()));
    }

    @PUT
    @Path("bulk/owner")
    @AuditEvent(type = SecurityEventAuditEventTypes.SECURITY_EVENT_OWNER_BULK_UPDATE)
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_EDIT)
    public void setOwners(BulkRequest request) {
        // badRequestOnRefusal expects a result, so the void service call is wrapped in a supplier
        // that returns null, and the endpoint returns nothing.
        badRequestOnRefusal(() -> {
            securityEventService.setOwners(request.eventIds(), request.owner(), getSubject(), searchUser());
            return null;
        });
    }

    @PUT
    @Path("bulk/status")
    @AuditEvent(type = SecurityEventAuditEventTypes.SECURITY_EVENT_STATUS_BULK_UPDATE)
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_EDIT)
    public void setStatus(BulkRequest request) {
        badRequestOnRefusal(() -> {
            // Same wrapping as setOwners; only the status field of the body is passed on.
            securityEventService.setStatus(request.eventIds(), request.status(), getSubject(), searchUser());
            return null;
        });
    }

    @PUT
    @Path("bulk/notes")
    @AuditEvent(type = SecurityEventAuditEventTypes.SECURITY_EVENT_NOTES_BULK_UPDATE)
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_EDIT)
    public void addNotes(BulkRequest request) {
        badRequestOnRefusal(() -> {
            // Same wrapping as setOwners; only the notes field of the body is passed on.
            securityEventService.addNotes(request.eventIds(), request.notes(), getSubject(), searchUser());
            return null;
        });
    }

    @POST
    @Path("filter_options")
    @NoAuditEvent("Only reads")
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_READ)
    public SecurityEventFilterOptions filterOptions(SecurityEventFilterOptionsRequest request) {
        // Needs only the search user, not the subject; exceptions from the service are not mapped
        // here.
        return securityEventService.filterOptions(request, searchUser());
    }

    /**
     * The events of the ids, in the order asked; ids found nowhere are left out.
     */
    @POST
    @Path("events")
    @NoAuditEvent("Only reads")
    @RequiresPermissions(SecurityAppPermissions.SECURITY_EVENTS_READ)
    public List<SecurityEventResponse> getEvents(EventIdsRequest request) {
        return securityEventService.getSecurityEvents(request.eventIds(), getSubject());
    }

    private SearchUser searchUser() {
        // A new SearchUser is built from the current user on each call.
        return new SearchUser(getCurrentUser());
    }

    private String timeZone() {
        // The id text of the current user's time zone, such as UTC, is handed to findPaginated.
        return getCurrentUser().getTimeZone().getID();
    }

    /**
     * Both exception types mean the service refused the input, and any other exception passes
     * through unchanged. The message, or the text null, goes into a JSON body with status 400, and
     * the original exception is kept as the cause.
     */
    private static <T> T badRequestOnRefusal(Supplier<T> call) {
        try {
            return call.get();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("message", String.valueOf(e.getMessage()))).build(), e);
        }
    }
}
