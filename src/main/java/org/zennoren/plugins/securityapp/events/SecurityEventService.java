/*
 * Answers queries on security events by joining two sources: the stored triage records (status,
 * owner, notes, open/close times) read and written through the database service, and the raw
 * events held in the events search index. Single lookups try the stored record first and fall back
 * to wrapping the indexed event. Paged listing takes one of three routes: the database alone, an
 * index search narrowed to ids prefiltered from the database, or an index search that drops ids
 * whose stored status was not asked for. In every route, stored records are laid over the index
 * hits. Writes run through getOrCreate, then validateRequest, then the status timestamps, then the
 * save, and only after that the metrics and close handling; bulk updates build and check every
 * request before they apply any of them.
 */
package org.zennoren.plugins.securityapp.events;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.events.metrics.CloseAction;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptionsRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.users.UserService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForEvent;
import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForEvents;
import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForPagination;
import static org.zennoren.plugins.securityapp.events.EventsSearchParametersFactory.createForPaginationExcludingIds;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Has no mutable state of its own: each method works only through the injected collaborators, so
 * the same instance serves concurrent requests as far as those collaborators do.
 */
public class SecurityEventService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);
    /**
     * Sort fields the index search accepts; validateSort matches them case-insensitively and sends
     * "timestamp" for anything else.
     */
    private static final Set<String> ALLOWED_SORT_COLUMNS = ImmutableSet.of("alert", "key", "scores.normalized_risk", "timestamp");
    /**
     * Sort fields only the database holds (the owner lives on the stored record, not in the
     * index), so sorting by one of them forces the database-only listing.
     */
    private static final Set<String> MONGO_SORT_COLUMNS = ImmutableSet.of("owner");

    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationService investigationService;
    private final SecurityEventCloseHandler closeHandler;
    private final EventDefinitionAggregator eventDefinitionAggregator;

    /**
     * Injected dependencies are only stored here; no lookup happens until a method is called.
     */
    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService,
                                SecurityEventMetricsService metricsService,
                                EventsSearchService eventsSearchService,
                                UserService userService,
                                TeamsService teamsService,
                                InvestigationService investigationService,
                                SecurityEventCloseHandler closeHandler,
                                EventDefinitionAggregator eventDefinitionAggregator) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.investigationService = investigationService;
        this.closeHandler = closeHandler;
        this.eventDefinitionAggregator = eventDefinitionAggregator;
    }

    /**
     * Falls back to the search index when no triage record exists, so a never-triaged event still
     * comes back, built by SecurityEvent.create from the indexed event without being saved. It
     * throws IllegalArgumentException when neither source has the id.
     */
    public SecurityEvent getSecurityEvent(String eventId, Subject subject) {
        final var optionalSecurityEvent = dbEventService.getByEventId(eventId);
        // findFirst keeps only one hit, so if the id search returned more than one, the first in
        // index order wins.
        return optionalSecurityEvent.orElseGet(() -> eventsSearchService.search(createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .map(SecurityEvent::create)
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find security event with eventId '%s'.", eventId))));
    }

    /**
     * Both lookups are keyed by the same eventId, so the investigations list matches the event
     * whether it came from the database or the index.
     */
    public SecurityEventResponse getSecurityEventResponse(String eventId, Subject subject) {
        var event = getSecurityEvent(eventId, subject);
        var associatedInvestigations = investigationService.getInvestigationsForEvent(eventId);
        return SecurityEventResponse.create(event, associatedInvestigations);
    }

    /**
     * Chooses the listing route from the structured filters: any owner filter, or any status other
     * than NEW, needs the stored records and goes to the database path; everything else searches
     * the index.
     */
    public PaginatedResponse<SecurityEvent> findPaginated(int page,
                                                          int perPage,
                                                          TimeRange timerange,
                                                          EventsSearchFilter.Alerts alerts,
                                                          String query,
                                                          SecurityEventsFilter filters,
                                                          String sort,
                                                          SortOrder order,
                                                          String timeZone,
                                                          Subject subject) {
        // Built before the branch because the NEW-only route below also receives it, as well as
        // the database path.
        final String mongoFilters = toMongoFilters(filters);
        // Due to && binding tighter than ||, this is (status non-empty and some status is not NEW)
        // or owner non-empty. For example, status {NEW} alone gives false and stays on the index
        // path, while {NEW, CLOSED} gives true.
        if (hasMongoFilters(filters)) {
            // The free-text query and the filter string are joined with a single space, and the
            // filter string is used alone when the query is blank or null.
            final String mongoQuery = org.apache.commons.lang3.StringUtils.isBlank(query) ? mongoFilters : query + " " + mongoFilters;
            return findPaginatedMongo(
                    mongoQuery,
                    timerange,
                    page,
                    perPage,
                    sort,
                    order,
                    DateTimeZone.forID(timeZone)
            );
        }

        // On this path priority and event definitions go into the index filter itself rather than
        // into a database prefilter.
        final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                .timerange(timerange)
                .filter(EventsSearchFilter.builder()
                        .priority(filters.priority())
                        .eventDefinitions(filters.eventDefinitions())
                        .alerts(alerts)
                        .build())
                .page(page)
                .perPage(perPage)
                .sortBy(validateSort(sort))
                .sortDirection(parseOrder(order))
                .query(query);

        // A risk-score sort gets "double" as its unmapped sort type; the check uses the raw sort
        // string, so it is case-sensitive even though validateSort is not.
        if (sort.equals("scores.normalized_risk")) {
            paramBuilder.sortUnmappedType("double");
        }
        try {
            // Only reached when hasMongoFilters was false, so the statuses can only be NEW. Events
            // never triaged are then kept by excluding the ids stored with every other status.
            if(onlyStatusFilter(filters) && filters.status().contains(SecurityEvent.Status.NEW)) {
                return findPaginatedWithNewFilter(paramBuilder.build(), mongoFilters, timeZone, subject, filters.status());
            } else {
                // An empty filter string makes the overload below skip the database prefilter
                // entirely.
                return findPaginated(paramBuilder.build(), "", timeZone, subject);
            }
        } catch (IllegalArgumentException e) {
            // Bad input found during the search, such as an unknown status name, is turned into an
            // HTTP 400 carrying the root-cause message.
            throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
        }

    }

    /**
     * Emits space-separated key:value terms in the order owner, status, event definition,
     * priority, alert. For example, owner [a] and status [NEW] give "owner:a status:NEW".
     */
    private String toMongoFilters(SecurityEventsFilter filter) {
        return concatStreams(
                filter.owner().stream().map(owner -> "owner:" + owner),
                filter.status().stream().map(status -> "status:" + status),
                filter.eventDefinitions().stream().map(eventDefinition -> "event_definition_id:" + eventDefinition),
                filter.priority().stream().map(prio -> "priority:" + prio),
                filter.alerts().map(alert -> switch (alert) {
                    // EXCLUDE and ONLY become explicit alert terms; INCLUDE adds an empty term, so
                    // it narrows nothing.
                    case EXCLUDE -> "alert:false";
                    case ONLY -> "alert:true";
                    case INCLUDE -> "";
                }).stream()
        ).collect(Collectors.joining(" "));
    }

    /**
     * Concatenates the streams left to right with a reduce from an empty stream, which keeps the
     * term order fixed.
     */
    private <T> Stream<T> concatStreams(Stream<T>... streams) {
        return Arrays.stream(streams).reduce(Stream.empty(), Stream::concat);
    }


    /**
     * True only when status is the single non-empty filter category. The alert setting is not
     * checked here.
     */
    private boolean onlyStatusFilter(SecurityEventsFilter filters) {
        return !filters.status().isEmpty() && filters.owner().isEmpty() && filters.eventDefinitions().isEmpty() && filters.priority().isEmpty();
    }

    private boolean hasMongoFilters(SecurityEventsFilter filters) {
        return !filters.status().isEmpty() && filters.status().stream().anyMatch(status -> !status.equals(SecurityEvent.Status.NEW)) || !filters.owner().isEmpty();
    }

    /**
     * Variant that takes already-built filter strings: mongoFilters is a ';'-separated list of
     * key:value pairs and openSearchFilters is extra index query text.
     */
    public PaginatedResponse<SecurityEvent> findPaginated(int page,
                                                          int perPage,
                                                          TimeRange timerange,
                                                          EventsSearchFilter.Alerts alerts,
                                                          String query,
                                                          String mongoFilters,
                                                          String openSearchFilters,
                                                          String sort,
                                                          SortOrder order,
                                                          String timeZone,
                                                          Subject subject) {
        // An owner sort goes to the database with only mongoFilters, so on that route the
        // free-text query and the index filters play no part.
        if (MONGO_SORT_COLUMNS.contains(sort)) {
            return findPaginatedMongo(mongoFilters, timerange, page, perPage, sort, order, DateTimeZone.forID(timeZone));
        }

        // Unlike the structured variant, priority and event definitions are not set here; they
        // have to come in through the filter strings.
        final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                .timerange(timerange)
                .filter(EventsSearchFilter.builder().alerts(alerts).build())
                .page(page)
                .perPage(perPage)
                .sortBy(validateSort(sort))
                .sortDirection(parseOrder(order))
                .query(prepareSearchFilters(query, openSearchFilters));

        if (sort.equals("scores.normalized_risk")) {
            paramBuilder.sortUnmappedType("double");
        }
        try {
            // Parses the status list out of mongoFilters and throws IllegalArgumentException on an
            // unknown name, which the catch below turns into a 400.
            final List<SecurityEvent.Status> filteredStatuses = filteredStatuses(mongoFilters);
            // Same NEW-only route as above, but decided by parsing the string: the status key must
            // be the only key present.
            if(onlyStatusFilter(mongoFilters) && filteredStatuses.contains(SecurityEvent.Status.NEW)) {
                return findPaginatedWithNewFilter(paramBuilder.build(), mongoFilters, timeZone, subject, filteredStatuses);
            } else {
                // Any other non-blank mongoFilters acts as a database prefilter that limits the
                // index search to matching ids.
                return findPaginated(paramBuilder.build(), mongoFilters, timeZone, subject);
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Every value other than ASCENDING, null included, maps to DESC.
     */
    private static EventsSearchParameters.SortDirection parseOrder(SortOrder order) {
        return order == SortOrder.ASCENDING ? EventsSearchParameters.SortDirection.ASC : EventsSearchParameters.SortDirection.DESC;
    }

    /**
     * Accepts a name regardless of case but returns the caller's spelling. For example,
     * "Timestamp" is allowed and returned as "Timestamp".
     */
    private static String validateSort(String sort) {
        if (sort != null && ALLOWED_SORT_COLUMNS.contains(sort.toLowerCase(Locale.ENGLISH))) {
            return sort;
        }

        // A null or unknown sort field falls back to newest-first ordering by timestamp, given the
        // DESC default above.
        return "timestamp";
    }

    /**
     * Reads the first "status" pair from a string like "status:'NEW,CLOSED'"; substring strips the
     * wrapping quote characters, so the values parsed are NEW and CLOSED.
     */
    private static List<SecurityEvent.Status> filteredStatuses(String filter) {
        // Pairs are split on ';' and key from value on ':'. A value that itself holds a ':' would
        // be cut at that point.
        for(String keyValStr:filter.split(";")) {
            final String[] keyValArr = keyValStr.split(":");
            if(keyValArr[0].equals("status")) {
                // Status::valueOf needs exact enum constant names, so a lowercase or unknown name
                // throws IllegalArgumentException.
                return Arrays.stream(keyValArr[1].substring(1,keyValArr[1].length()-1).split(",")).map(SecurityEvent.Status::valueOf).toList();
            }
        }
        // No status pair means no status restriction, and the caller then takes the prefilter
        // route.
        return List.of();
    }

    /**
     * Collects the distinct keys of the ';'-separated pairs, so repeating status pairs still
     * counts as a single field.
     */
    private static boolean onlyStatusFilter(String filter) {
        // An empty string splits into one empty key, so the set is {""} and the check below is
        // false.
        final Set<String> filteredFields = Arrays.stream(filter.split(";")).map(keyValStr -> keyValStr.split(":")[0]).collect(Collectors.toSet());
        // For example, "status:'NEW'" gives {"status"} and returns true, while
        // "status:'NEW';owner:x" returns false.
        return filteredFields.size() == 1 && filteredFields.contains("status");
    }

    /**
     * Package-visible so tests can call it directly.
     */
    static String prepareSearchFilters(String query, String openSearchFilters) {
        // Blank or null parts are dropped before joining. For example, query "alert:true" with no
        // filters gives "alert:true AND NOT event_definition_type: \"system-notifications-v1\"",
        // and system-notification events are always excluded.
        return Stream.of(query, openSearchFilters, notSystemEventsQuery())
                .map(org.apache.commons.lang3.StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));
    }

    /**
     * Produces NOT event_definition_type: "system-notifications-v1", with the value quoted so it
     * is matched as one term.
     */
    static String notSystemEventsQuery() {
        return f("NOT %s: \"%s\"", "event_definition_type", "system-notifications-v1");
    }

    /**
     * Shared last step for index-based listing: it optionally prefilters ids in the database,
     * searches the index, then lays stored records over the hits.
     */
    public PaginatedResponse<SecurityEvent> findPaginated(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject) {
        Set<String> eventIds = null;
        // eventIds stays null when there are no filters; the flag also tells createForPagination
        // whether the id restriction applies.
        boolean mongoFiltersSupplied = org.apache.commons.lang3.StringUtils.isNotBlank(mongoFilters);
        if (mongoFiltersSupplied) {
            LOG.debug("Security Event search field provided. Applying prefilter...");
            // The time range and zone are passed on so the database prefilter covers the same
            // window as the index search.
            eventIds = dbEventService.getFilteredEventIdList(mongoFilters, parameters.timerange(), DateTimeZone.forID(timeZone));
            // An empty prefilter returns a zero page at once; sending an empty id set to the index
            // search is never attempted.
            if (eventIds.isEmpty()) {
                return emptyResponse();
            }
        }
        // The page, per-page count and sort are taken from parameters; only the id restriction is
        // added.
        final EventsSearchParameters searchParams = createForPagination(parameters, eventIds, mongoFiltersSupplied);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(EventsSearchResult.Event::event).toList();
        // The total comes from the index result, so it counts index hits, not stored records.
        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * Pure database listing: the sort field and order are passed through unvalidated, and only
     * records that were already saved can appear.
     */
    public PaginatedResponse<SecurityEvent> findPaginatedMongo(String searchQuery, TimeRange timeRange, int page, int perPage, String sortField, SortOrder order, DateTimeZone queryTimeZone) {
        PaginatedList<SecurityEvent> paginatedList = dbEventService.findPaginated(searchQuery, timeRange, page, perPage, sortField, order, queryTimeZone);
        return PaginatedResponse.create("security_events", paginatedList);
    }

    /**
     * Keeps events whose status is in filteredStatus, or that have no stored record at all, by
     * removing from the index search the ids stored with any other status.
     */
    public PaginatedResponse<SecurityEvent> findPaginatedWithNewFilter(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject, Collection<SecurityEvent.Status> filteredStatus) {
        // For example, filteredStatus {NEW} puts every other Status constant on the exclusion
        // list.
        final List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values()).filter(s -> !filteredStatus.contains(s)).toList();
        // Writes the excluded names in the quoted, comma-separated form that filteredStatuses
        // parses, such as "status:'INVESTIGATING,CLOSED'".
        final String statusFilter = "status:'" + excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";
        // Unlike the prefilter path, an empty set here does not short-circuit; it just means
        // nothing is excluded.
        final Set<String> excludedIds = dbEventService.getFilteredEventIdList(statusFilter, parameters.timerange(), DateTimeZone.forID(timeZone));
        // The excluded ids are negated in the search rather than included, so events never
        // triaged, which count as NEW, survive.
        final EventsSearchParameters searchParams = createForPaginationExcludingIds(parameters, excludedIds);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(EventsSearchResult.Event::event).toList();
        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    /**
     * Builds the page in the index's hit order and replaces each hit with its stored record where
     * one exists.
     */
    private PaginatedResponse<SecurityEvent> buildPaginatedResponse(List<EventDto> indexedEvents, int page, int perPage, long totalEvents) {
        // Fetches the stored records in one database call for the whole page instead of one call
        // per event.
        final Set<String> indexedEventIds = indexedEvents.stream().map(EventDto::id).collect(Collectors.toSet());
        // Keyed by event id; ids with no stored record are absent from the map.
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);
        // The orElse argument is evaluated for every hit, but a freshly built record is used only
        // when the map has no entry, and it is not saved.
        final List<SecurityEvent> combinedEvents = indexedEvents.stream()
                .map(dto -> Optional.ofNullable(securityEvents.get(dto.id())).orElse(SecurityEvent.create(dto)))
                .collect(Collectors.toList());
        // The count is the size of this page, while totalEvents is the full match count from the
        // index, which the client uses for paging.
        final PaginatedList<SecurityEvent> paginatedList = new PaginatedList<>(
                combinedEvents,
                combinedEvents.size(),
                page,
                perPage,
                totalEvents
        );
        return PaginatedResponse.create("security_events", paginatedList);
    }

    /**
     * The request supplies its own event id, so it shares one code path with the implicit creation
     * done by getOrCreate.
     */
    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        return create(request, request.eventId(), subject);
    }

    /**
     * Saves a new triage record for an indexed event, taking the status, notes and owner from the
     * request, and fails with IllegalArgumentException if the index has no such event.
     */
    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {
        final SecurityEvent.Builder builder = SecurityEvent.builder();
        // The event has to exist in the index; the record keeps the full EventDto alongside the
        // triage fields.
        final EventDto event = eventsSearchService.search(createForEvent(eventId), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find event with ID '%s'.", eventId)));
        builder.eventId(eventId)
                .event(event)
                .status(request.status())
                .notes(request.notes())
                .owner(request.owner());
        // Sets updatedAt and the open or close time from the requested initial status before the
        // save, so the stored record has them from the start.
        setInitialDateFields(builder, request);
        final var createdEvent = dbEventService.save(builder.build());
        // The open metric uses the original event timestamp, so it can measure from when the event
        // happened rather than when it was triaged.
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent, event.eventTimestamp())));
        return createdEvent;
    }

    /**
     * Applies a status, owner and notes update to one event, creating the record first if it is
     * missing. It reports whether the record was created by this call.
     */
    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject, SearchUser searchUser) {
        // A missing record is created here from the same request, so its stored status already
        // equals the requested one.
        final SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        final var existingEvent = upsert.securityEvent();
        // validate that the existing state and the requested one are compatible.
        validateRequest(request, existingEvent);
        DateTime now = DateTime.now(DateTimeZone.UTC);
        SecurityEvent updatedEvent = existingEvent;
        // Open and close times change only on a real status transition; reapplying the same status
        // leaves them alone.
        if(existingEvent.status() != request.status()){
            // Uses the pre-update record to decide which timestamp the transition sets or clears.
            updatedEvent =  setStatusChangeTime(request, existingEvent, now);
        }

        // The request's status, owner and notes replace the stored ones completely, so a null
        // owner or null notes clears them.
        updatedEvent = updatedEvent.toBuilder().status(request.status())
                .owner(request.owner())
                .notes(request.notes()).build();

        // Decided before the save, so that a request without a status fails and saves nothing.
        final boolean statusChanged = !existingEvent.status().name().equals(request.status().name());
        // The same now value is used for the status times and for updatedAt, so the two agree.
        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);

        // Records the first-response metric from the record as it was before this update. A record
        // created by this call never counts, because its status already matches the request.
        if(statusChanged){
            metricsService.recordTimeFirstResponse(existingEvent);
        }

        // A newly created record counts as a change even though its status equals the request's,
        // so creating an event as CLOSED still triggers close handling.
        final boolean isNew = upsert.upserted();
        // Compares against the saved result, so this matches statusChanged for existing records.
        final boolean isNewOrStatusChanged = !Objects.equals(existingEvent.status(), updatedEvent.status()) || isNew;

        // Close metrics and the close handler run only after the save has succeeded, and only when
        // the record enters CLOSED or FALSE_POSITIVE.
        if(isNewOrStatusChanged && List.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).contains(updatedEvent.status())) {
            metricsService.recordMetric(updatedEvent, Set.of(new CloseAction(updatedEvent)));
            // The search user is passed so the handler can act with the caller's permissions.
            closeHandler.handleClose(updatedEvent, searchUser);
        }

        // Returns the saved record, not the one taken from the upsert holder.
        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    public void setOwners(Collection<String> eventIds, String owner, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.owner(owner));
    }

    public void setStatus(Collection<String> eventIds, SecurityEvent.Status status, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.status(status));
    }

    public void addNotes(Collection<String> eventIds, String notes, Subject subject, SearchUser searchUser) {
        bulkUpdate(eventIds, subject, searchUser, builder -> builder.addNotes(notes));
    }

    /**
     * Each update function starts from the event's current values, so only the field it touches
     * changes, and every event then goes through the normal single-event upsert.
     */
    public void bulkUpdate(Collection<String> eventIds, Subject subject, SearchUser searchUser, Function<UpdateSecurityEventRequest.Builder, UpdateSecurityEventRequest.Builder> updateFunction) {
        // Collectors.toMap throws IllegalStateException on a repeated event id, so a batch with
        // duplicates fails while the requests are being built.
        final Map<String, UpdateSecurityEventRequest> requests = eventIds.stream()
                .collect(Collectors.toMap(
                        eventId -> eventId,
                        eventId -> {
                            // Missing records are created here with a default request, so the
                            // merge below starts from a real stored state.
                            SecurityEventUpsert event = getOrCreateDefault(eventId, subject);
                            UpdateSecurityEventRequest request = updateFunction.apply(UpdateSecurityEventRequest.builder()
                                    .notes(event.securityEvent().notes())
                                    .status(event.securityEvent().status())
                                    .owner(event.securityEvent().owner())
                                    ).build();
                            // Every request is checked before any upsert runs, so one bad owner or
                            // an illegal reset to NEW stops the batch before the updates are
                            // applied.
                            validateRequest(request, event.securityEvent());
                            return request;
                        }
                ));

        // Runs one upsert per event in map order, with separate saves and no shared transaction.
        requests.forEach((key, value) -> upsertSecurityEvent(key, value, subject, searchUser));
    }

    /**
     * Uses an empty builder, so any record created here gets whatever status, owner and notes the
     * builder defaults to.
     */
    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }

    /**
     * The boolean in the result is true only when this call created and saved the record.
     */
    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        final var optionalSecurityEvent = dbEventService.getByEventId(eventId);
        // create is called only when the database has no record, so an existing record is never
        // overwritten here.
        return optionalSecurityEvent.map(securityEvent -> new SecurityEventUpsert(securityEvent, false))
                .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }

    /**
     * Enforces two rules: once a record has left NEW (or null), its status can never go back to
     * NEW or to null, and a non-null owner must resolve to an existing user or team.
     */
    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        // A record that is NEW or has no status may move to any status, NEW included.
        if (event.status() != null && !event.status().equals(SecurityEvent.Status.NEW)) {
            if (request.status() == null || request.status().equals(SecurityEvent.Status.NEW)) {
                throw new IllegalArgumentException(f("Cannot reset a '%s' event status to '%s'", event.status(), request.status()));
            }
        }
        // A null owner skips the lookup, which means clearing the owner is always allowed.
        if (request.owner() != null) {
            // The id is tried as a user first, then as a team; it is rejected only when neither
            // lookup finds it.
            if (userService.loadById(request.owner()) == null && teamsService.get(request.owner()).isEmpty()) {
                throw new IllegalArgumentException(f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
            }
        }
    }

    /**
     * Sets or clears openedAt and closedAt for one transition and changes no other field.
     */
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now){
        // A null requested status leaves the record as it is.
        if (request.status() == null){
            return event;
        }
        var builder = event.toBuilder();
        // From NEW or null: going to INVESTIGATING sets openedAt, and going to CLOSED or
        // FALSE_POSITIVE sets closedAt. For example, NEW to CLOSED stamps closedAt only.
        if (event.status() == null || event.status().equals(SecurityEvent.Status.NEW)) {
            if(request.status().equals(SecurityEvent.Status.INVESTIGATING)){
                builder.openedAt(now);
            } else if (!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        } else {
            // From INVESTIGATING only a closing status sets closedAt; openedAt is kept from
            // before.
            if (event.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                if(request.status().equals(SecurityEvent.Status.CLOSED) ||
                        request.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                    // Set the closed date
                    builder.closedAt(now);
                }
            } else if (event.status().equals(SecurityEvent.Status.CLOSED) ||
                    event.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
                // Reopening a CLOSED or FALSE_POSITIVE record clears closedAt but leaves openedAt
                // at its first value.
                if(request.status().equals(SecurityEvent.Status.INVESTIGATING)){
                    // Reopen
                    builder.closedAt(null);
                }
            }
        }
        return builder.build();
    }

    /**
     * The initial counterpart of setStatusChangeTime, used only for newly created records.
     */
    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        builder.updatedAt(now);
        // A status not listed below leaves both the open and close times unset.
        switch(request.status()) {
            // NEW falls through into the INVESTIGATING case, so it gets openedAt as well.
            case NEW:
                // NEW events are considered opened as well.
            case INVESTIGATING:
                builder.openedAt(now);
                break;
            // FALSE_POSITIVE falls through into CLOSED, so both statuses stamp closedAt.
            case FALSE_POSITIVE:
            case CLOSED:
                builder.closedAt(now);
                break;
        }
    }

    /**
     * A page with zero items, zero page size and zero total, used when the prefilter matched
     * nothing.
     */
    private static PaginatedResponse<SecurityEvent> emptyResponse() {
        final List<SecurityEvent> empty = Collections.emptyList();
        return PaginatedResponse.create("security_events", new PaginatedList<>(empty, 0, 0, 0, 0L));
    }

    /**
     * Gathers the distinct values of the requested filter fields over a recent window, adding
     * event definitions found only in the index.
     */
    public SecurityEventFilterOptions filterOptions(SecurityEventFilterOptionsRequest request, SearchUser searchUser) {
        final List<String> fields = request.fields();
        SecurityEventFilterOptions filterOptions =
                dbEventService.distinctFieldValues(fields, request.timerange(), searchUser.getUser().getTimeZone());
        // A null result from the database is replaced with empty sets for each requested field and
        // null for the rest, so callers can tell fields that were asked for from those that were
        // not.
        if (filterOptions == null) {
            // The constructor arguments are, in order, id, owner, event definition id and status,
            // matching the accessors used below; the id slot is always null here.
            filterOptions = new SecurityEventFilterOptions(null, (fields.contains("owner") ?  Set.<String>of() : null), (fields.contains("event_definition_id") ?  Set.<String>of() : null), (fields.contains("status") ?  Set.<String>of() : null));
        }

        // Event definitions are merged from both sources because indexed events that were never
        // triaged have no stored record.
        if (request.fields().contains("event_definition_id")) {
            // request.timerange() is used as a count of seconds back from now, in the user's time
            // zone.
            final var opensearchResults = eventDefinitionAggregator.aggregate(searchUser, DateTime.now(searchUser.getUser().getTimeZone()).minusSeconds(request.timerange()));
            // Copied into a new mutable set so the stored values and the index values can be
            // merged, with duplicates collapsing.
            final Set<String> allEventDefinitionIds = new HashSet<>(filterOptions.eventDefinitionId());
            allEventDefinitionIds.addAll(opensearchResults);
            filterOptions = new SecurityEventFilterOptions(filterOptions.id(), filterOptions.owner(), allEventDefinitionIds, filterOptions.status());
        }

        return filterOptions;
    }

    /**
     * Returns responses in the order of eventIds and silently drops ids found in neither the
     * database nor the index.
     */
    public List<SecurityEventResponse> getSecurityEvents(Collection<String> eventIds, Subject subject) {
        // Stored records take priority; only ids missing from the database are searched in the
        // index.
        Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(eventIds);

        // Look up events that are not yet in the mongo collection in the search index.
        var missingEvents = Sets.difference(new HashSet<>(eventIds), securityEvents.keySet());
        // Events found in the index here are wrapped with SecurityEvent.create and not saved.
        var searchEvents = eventsSearchService.search(createForEvents(missingEvents), subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .map(SecurityEvent::create)
                .collect(Collectors.toMap(SecurityEvent::eventId, event -> event));

        // Investigations are fetched for every requested id in one call; an event with none gets a
        // null from the map.
        final var investigations = investigationService.getInvestigationsForEvents(eventIds);
        // A repeated id in eventIds gives a repeated response, because the stream follows the
        // input collection and not the maps.
        return eventIds.stream()
                .flatMap(eventId -> Optional.ofNullable(securityEvents.containsKey(eventId) ? securityEvents.get(eventId) : searchEvents.get(eventId)).stream())
                .map(event -> SecurityEventResponse.create(event, investigations.get(event.eventId())))
                .toList();
    }
}
