/*
 * Collects the distinct event definition ids of non-system events from a given start time up to
 * now. The search runs under the current Shiro subject, so only events that subject may see are
 * counted.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * The event definitions of the indexed events since a time.
 */
public class EventDefinitionAggregator {
    private final EventsSearchService eventsSearchService;

    @Inject
    public EventDefinitionAggregator(EventsSearchService eventsSearchService) {
        this.eventsSearchService = eventsSearchService;
    }

    public Set<String> aggregate(SearchUser searchUser, DateTime from) {
        // The end of the range is now in the user's time zone; that is the same instant as in any
        // other zone, so the zone only changes how the bound is represented. A page size of
        // Integer.MAX_VALUE asks for every match on one page.
        final EventsSearchParameters parameters = EventsSearchParameters.builder()
                .timerange(new AbsoluteRange(from, DateTime.now(searchUser.getUser().getTimeZone())))
                .query(SecurityEventService.notSystemEventsQuery())
                .perPage(Integer.MAX_VALUE)
                .build();
        // Events without a definition id are dropped and the set removes duplicates; for example,
        // three events of definition A and one of B give {A, B}.
        return eventsSearchService.search(parameters, SecurityUtils.getSubject()).events().stream()
                .map(EventsSearchResult.Event::event)
                .map(event -> event.eventDefinitionId())
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
