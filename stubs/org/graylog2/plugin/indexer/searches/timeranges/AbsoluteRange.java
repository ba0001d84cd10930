// Stand-in for the host's time range between two fixed points.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AbsoluteRange extends TimeRange {
    private final DateTime from;
    private final DateTime to;

    @JsonCreator
    public AbsoluteRange(@JsonProperty("from") DateTime from, @JsonProperty("to") DateTime to) {
        this.from = from.withZone(DateTimeZone.UTC);
        this.to = to.withZone(DateTimeZone.UTC);
    }

    @Override
    @JsonProperty("from")
    public DateTime getFrom() {
        return from;
    }

    @Override
    @JsonProperty("to")
    public DateTime getTo() {
        return to;
    }
}
