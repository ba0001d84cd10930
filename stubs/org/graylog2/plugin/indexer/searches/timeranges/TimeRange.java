// Stand-in for the host's search time range, as JSON: {"type":"absolute","from":...,"to":...} or {"type":"relative","range":SECONDS}.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.joda.time.DateTime;

/**
 * Only absolute and relative are known here; the host also accepts keyword ranges.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = AbsoluteRange.class, name = "absolute"),
        @JsonSubTypes.Type(value = RelativeRange.class, name = "relative")})
public abstract class TimeRange {
    public abstract DateTime getFrom();

    public abstract DateTime getTo();
}
