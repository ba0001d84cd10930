// Stand-in for the host's time range of the last N seconds, fixed when the range is made.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RelativeRange extends TimeRange {
    private final int range;
    private final DateTime to = DateTime.now(DateTimeZone.UTC);

    @JsonCreator
    public RelativeRange(@JsonProperty("range") int range) {
        this.range = range;
    }

    @JsonProperty("range")
    public int getRange() {
        return range;
    }

    @Override
    public DateTime getFrom() {
        return to.minusSeconds(range);
    }

    @Override
    public DateTime getTo() {
        return to;
    }
}
