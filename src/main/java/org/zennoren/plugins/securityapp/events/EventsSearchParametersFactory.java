package org.zennoren.plugins.securityapp.events;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.events.search.EventsSearchParameters;

/**
 * Event searches by id: one event, several, or a page narrowed to or away from a set of ids.
 */
public final class EventsSearchParametersFactory {
    private EventsSearchParametersFactory() {
    }

    public static EventsSearchParameters createForEvent(String eventId) {
        return createForEvents(Set.of(eventId));
    }

    /**
     * All of the events with these ids, whenever they happened.
     */
    public static EventsSearchParameters createForEvents(Collection<String> eventIds) {
        return EventsSearchParameters.builder()
                .timerange(allTime())
                .query(idQuery(eventIds))
                .page(1)
                .perPage(Math.max(eventIds.size(), 1))
                .build();
    }

    /**
     * With database filters given, the search keeps only the events of those ids; without, it stays as it is.
     */
    public static EventsSearchParameters createForPagination(EventsSearchParameters parameters, Set<String> eventIds, boolean mongoFiltersSupplied) {
        if (!mongoFiltersSupplied) {
            return parameters;
        }
        return parameters.toBuilder().query(and(parameters.query(), idQuery(eventIds))).build();
    }

    public static EventsSearchParameters createForPaginationExcludingIds(EventsSearchParameters parameters, Set<String> excludedIds) {
        if (excludedIds.isEmpty()) {
            return parameters;
        }
        return parameters.toBuilder().query(and(parameters.query(), "NOT " + idQuery(excludedIds))).build();
    }

    private static String idQuery(Collection<String> eventIds) {
        return eventIds.stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(" OR ", "id:(", ")"));
    }

    private static String and(String query, String clause) {
        return Stream.of(query, clause).filter(part -> part != null && !part.isBlank()).collect(Collectors.joining(" AND "));
    }

    private static TimeRange allTime() {
        return new AbsoluteRange(new DateTime(0L, DateTimeZone.UTC), DateTime.now(DateTimeZone.UTC).plusYears(100));
    }
}
