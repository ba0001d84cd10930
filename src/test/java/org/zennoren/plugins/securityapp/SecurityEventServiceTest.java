/*
 * Exercises SecurityEventService against a running security app, where events live in an index and
 * a stored record adds status, owner, notes and timestamps. Before each test a runner starts and
 * three events are indexed through the host endpoint: e1 (def-a, risk 10), e2 (def-b, 20) and e3
 * (def-a, 30). Calls run as the admin search user with the current Shiro subject, through helpers
 * that wrap the upsert, the two findPaginated variants and id extraction. The tests cover reads
 * before and after a record exists, filtering and sorting, status rules and their metrics, owners,
 * bulk updates, filter options and fetching several events.
 */
package org.zennoren.plugins.securityapp;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.host.Runner;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent.Status;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptionsRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventsFilter;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.views.search.permissions.SearchUser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityEventServiceTest {
    /**
     * The acting user passed to writes and filter options, built from a lambda that returns admin.
     */
    private final SearchUser admin = new SearchUser(() -> "admin");
    private Runner runner;
    private SecurityEventService service;
    private Subject subject;

    @BeforeEach
    void start() throws Exception {
        runner = SecurityAppRunner.start(Map.of());
        service = runner.injector.getInstance(SecurityEventService.class);
        subject = SecurityUtils.getSubject();
        // Indexed in this order; the descending listing below expects their timestamps to rise
        // from e1 to e3.
        SecurityAppRunner.index(runner, "e1", "def-a", null, 10);
        SecurityAppRunner.index(runner, "e2", "def-b", null, 20);
        SecurityAppRunner.index(runner, "e3", "def-a", null, 30);
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * Upserts the record with this status and owner as admin, and returns the stored record.
     */
    private SecurityEvent update(String eventId, Status status, String owner) {
        return service.upsertSecurityEvent(eventId, UpdateSecurityEventRequest.builder().status(status).owner(owner).build(), subject, admin).securityEvent();
    }

    private List<String> ids(PaginatedResponse<SecurityEvent> response) {
        return response.elements().get("security_events").stream().map(SecurityEvent::eventId).toList();
    }

    /**
     * Page 1 of ten over the last hour, alerts included, filtered by a query string such as
     * status:'CLOSED'.
     */
    private PaginatedResponse<SecurityEvent> list(String mongoFilters, String sort, SortOrder order) {
        return service.findPaginated(1, 10, new RelativeRange(3600), EventsSearchFilter.Alerts.INCLUDE, "", mongoFilters, "", sort, order, "UTC", subject);
    }

    /**
     * The same page and range, but with a structured filter and a fixed ascending timestamp sort,
     * so e1 comes before e3.
     */
    private PaginatedResponse<SecurityEvent> search(SecurityEventsFilter filter) {
        return service.findPaginated(1, 10, new RelativeRange(3600), EventsSearchFilter.Alerts.INCLUDE, "", filter, "timestamp", SortOrder.ASCENDING, "UTC", subject);
    }

    @Test
    void getsAStoredRecordBeforeTheIndexedEvent() throws Exception {
        // Before any write the response already shows NEW, but the record has no id because
        // nothing is stored yet.
        assertEquals(Status.NEW, service.getSecurityEventResponse("e1", subject).securityEvent().status());
        assertNull(service.getSecurityEvent("e1", subject).id());
        update("e1", Status.INVESTIGATING, null);
        final SecurityEventResponse stored = service.getSecurityEventResponse("e1", subject);
        assertEquals(Status.INVESTIGATING, stored.securityEvent().status());
        assertEquals(List.of(), stored.associatedInvestigations());
        // An id missing from the index is refused by the service and answered with 404 over REST.
        assertThrows(IllegalArgumentException.class, () -> service.getSecurityEvent("unknown", subject));
        assertEquals(404, SecurityAppRunner.call(runner, "GET", "security_events/event/unknown", "application/json", null).statusCode());
    }

    @Test
    void listsFromTheIndexAndFiltersByStoredStatus() {
        assertEquals(List.of("e3", "e2", "e1"), ids(list("", "timestamp", SortOrder.DESCENDING)));
        // Closing e2 creates its record, and the query filter then reads that stored status.
        update("e2", Status.CLOSED, null);
        assertEquals(List.of("e2"), ids(list("status:'CLOSED'", "timestamp", SortOrder.DESCENDING)));
        // NEW: the events without a record and with a NEW record, never the closed one.
        assertEquals(List.of("e3", "e1"), ids(list("status:'NEW'", "timestamp", SortOrder.DESCENDING)));
        // The structured filter agrees with the query for NEW and returns e1 and e3 in ascending
        // order.
        assertEquals(List.of("e1", "e3"), ids(search(SecurityEventsFilter.builder().status(Set.of(Status.NEW)).build())));
        assertEquals(List.of("e2"), ids(search(SecurityEventsFilter.builder().status(Set.of(Status.NEW, Status.CLOSED)).build())));
        // The definition filter keeps only def-a events.
        assertEquals(List.of("e1", "e3"), ids(search(SecurityEventsFilter.builder().eventDefinitions(Set.of("def-a")).build())));
        assertEquals(List.of(), ids(list("status:'INVESTIGATING'", "timestamp", SortOrder.DESCENDING)));
        // A status the enum doesn't know is a bad request, not an empty result.
        assertThrows(BadRequestException.class, () -> list("status:'BOGUS'", "timestamp", SortOrder.DESCENDING));
    }

    @Test
    void searchTakesOneAlertsChoiceAndTheListsDefaultRange() throws Exception {
        // e4 is the only event posted with alert set.
        SecurityAppRunner.call(runner, "POST", "host/events", "application/json", "{\"id\":\"e4\",\"event_definition_id\":\"def-a\",\"alert\":true}");
        // The body sets only alerts ONLY and no range, so the list's default range applies;
        // findValuesAsText gathers every event_id in the answer.
        final String found = SecurityAppRunner.call(runner, "POST", "security_events/search", "application/json", "{\"filters\":{\"alerts\":\"ONLY\"}}").body();
        assertEquals(List.of("e4"), new ObjectMapper().readTree(found).findValuesAsText("event_id"));
    }

    @Test
    void filtersAndSortsByOwnerInTheDatabase() {
        update("e1", Status.INVESTIGATING, "bob");
        update("e2", Status.INVESTIGATING, "admin");
        // Ascending owner order puts admin's e2 before bob's e1.
        assertEquals(List.of("e2", "e1"), ids(list("status:'INVESTIGATING'", "owner", SortOrder.ASCENDING)));
        assertEquals(List.of("e1"), ids(search(SecurityEventsFilter.builder().owner(Set.of("bob")).build())));
    }

    @Test
    void createsARecordOfAnIndexedEvent() {
        // Creating a record for an indexed event assigns an id and an opened time and stores the
        // notes.
        final SecurityEvent created = service.createSecurityEvent(new CreateSecurityEventRequest("e1", Status.NEW, "first look", "admin"), subject);
        assertNotNull(created.id());
        assertNotNull(created.openedAt());
        assertEquals("first look", service.getSecurityEvent("e1", subject).notes());
        // An event missing from the index cannot get a record.
        assertThrows(IllegalArgumentException.class, () -> service.createSecurityEvent(new CreateSecurityEventRequest("unknown", Status.NEW, null, null), subject));
    }

    @Test
    void updatesFollowTheStatusRules() {
        // INVESTIGATING sets openedAt and leaves closedAt empty.
        final SecurityEvent investigating = update("e1", Status.INVESTIGATING, "admin");
        assertNotNull(investigating.openedAt());
        assertNull(investigating.closedAt());
        final SecurityEvent closed = update("e1", Status.CLOSED, "admin");
        assertNotNull(closed.closedAt());
        // The first close records one sample in the close histogram.
        assertEquals(1, runner.injector.getInstance(MetricRegistry.class).histogram("security_events.close").getCount());
        // Reopening clears closedAt again.
        assertNull(update("e1", Status.INVESTIGATING, null).closedAt());
        // Each metric counts once per record, also after a reopen and a second close.
        update("e1", Status.CLOSED, null);
        assertEquals(1, runner.injector.getInstance(MetricRegistry.class).histogram("security_events.close").getCount());
        assertEquals(1, runner.injector.getInstance(MetricRegistry.class).histogram("security_events.time_first_response").getCount());
        // A closed record cannot return to NEW, and a null status is refused for it.
        assertThrows(IllegalArgumentException.class, () -> update("e1", Status.NEW, null));
        assertThrows(IllegalArgumentException.class, () -> update("e1", null, null));
        // A request without a status fails and leaves the stored record as it was.
        update("e3", Status.NEW, null);
        // For e3, whose record is NEW, a null status throws NullPointerException instead, and the
        // owner in that request is not stored.
        assertThrows(NullPointerException.class, () -> update("e3", null, "admin"));
        assertEquals(Status.NEW, service.getSecurityEvent("e3", subject).status());
        assertNull(service.getSecurityEvent("e3", subject).owner());
        // A new record may be made as CLOSED at once: it is closed when made.
        assertNotNull(update("e2", Status.CLOSED, null).closedAt());
    }

    @Test
    void theOwnerIsAUserOrATeam() {
        // Saves a remote group as a team for sync id sync; the team's generated id is then
        // accepted as an owner.
        final String team = runner.injector.getInstance(TeamsService.class).saveRemoteTeam("sync", new RemoteGroup() {
            public String id() {
                return "g1";
            }

            public String name() {
                return "Analysts";
            }
        }).id();
        update("e1", Status.INVESTIGATING, "admin");
        assertEquals(team, update("e1", Status.INVESTIGATING, team).owner());
        // An owner that is neither a user nor a team is refused, with a message that names it.
        final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> update("e1", Status.INVESTIGATING, "nobody"));
        assertTrue(refused.getMessage().contains("nobody"));
    }

    @Test
    void bulkUpdatesSetOwnerStatusAndNotes() {
        service.setOwners(List.of("e1", "e2"), "bob", subject, admin);
        service.setStatus(List.of("e1", "e2"), Status.INVESTIGATING, subject, admin);
        service.addNotes(List.of("e1"), "one", subject, admin);
        // Each addNotes call appends to the earlier notes with a newline, giving one then two.
        service.addNotes(List.of("e1"), "two", subject, admin);
        final SecurityEvent e1 = service.getSecurityEvent("e1", subject);
        assertEquals("bob", e1.owner());
        assertEquals(Status.INVESTIGATING, e1.status());
        assertEquals("one\ntwo", e1.notes());
        // One refused event stops the whole bulk update.
        update("e2", Status.CLOSED, "bob");
        // e2 is closed, so moving it to NEW fails, and e1, listed first, keeps INVESTIGATING.
        assertThrows(IllegalArgumentException.class, () -> service.setStatus(List.of("e1", "e2"), Status.NEW, subject, admin));
        assertEquals(Status.INVESTIGATING, service.getSecurityEvent("e1", subject).status());
    }

    @Test
    void filterOptionsJoinStoredValuesAndIndexedDefinitions() {
        update("e1", Status.INVESTIGATING, "bob");
        // Owner and status come from stored records (only e1 has one), while definitions come from
        // events indexed in the last 3600 seconds, so def-b appears even though e2 has no record.
        final SecurityEventFilterOptions options = service.filterOptions(new SecurityEventFilterOptionsRequest(List.of("owner", "status", "event_definition_id"), 3600), admin);
        assertEquals(Set.of("bob"), options.owner());
        assertEquals(Set.of("INVESTIGATING"), options.status());
        assertEquals(Set.of("def-a", "def-b"), options.eventDefinitionId());
    }

    @Test
    void getsSeveralEventsInTheOrderAsked() {
        update("e3", Status.INVESTIGATING, null);
        // The unknown id is dropped without failing the call, the rest keep the order asked for,
        // and e3 shows its stored status.
        final List<SecurityEventResponse> events = service.getSecurityEvents(List.of("e3", "unknown", "e1"), subject);
        assertEquals(List.of("e3", "e1"), events.stream().map(event -> event.securityEvent().eventId()).toList());
        assertEquals(Status.INVESTIGATING, events.get(0).securityEvent().status());
    }
}
