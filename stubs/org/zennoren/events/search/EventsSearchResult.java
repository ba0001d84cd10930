// Stand-in for the host's answer to an event search: one page of events and the number of all matches.
package org.zennoren.events.search;

import java.util.List;

import org.zennoren.events.event.EventDto;

public record EventsSearchResult(List<Event> events, long totalEvents) {
    public record Event(EventDto event) {
    }
}
