// Stand-in for the host's parameters of an event search: time range, query, filter, page and sort.
package org.zennoren.events.search;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@AutoValue
public abstract class EventsSearchParameters {
    public enum SortDirection {
        ASC, DESC
    }

    public abstract TimeRange timerange();

    @Nullable
    public abstract String query();

    public abstract EventsSearchFilter filter();

    public abstract int page();

    public abstract int perPage();

    public abstract String sortBy();

    public abstract SortDirection sortDirection();

    @Nullable
    public abstract String sortUnmappedType();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_EventsSearchParameters.Builder().query("").filter(EventsSearchFilter.builder().build())
                .page(1).perPage(10).sortBy("timestamp").sortDirection(SortDirection.DESC);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder timerange(TimeRange timerange);

        public abstract Builder query(@Nullable String query);

        public abstract Builder filter(EventsSearchFilter filter);

        public abstract Builder page(int page);

        public abstract Builder perPage(int perPage);

        public abstract Builder sortBy(String sortBy);

        public abstract Builder sortDirection(SortDirection sortDirection);

        public abstract Builder sortUnmappedType(@Nullable String sortUnmappedType);

        public abstract EventsSearchParameters build();
    }
}
