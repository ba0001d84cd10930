// Stand-in for the host's filter of an event search: alerts, event definitions and priorities.
package org.zennoren.events.search;

import com.google.auto.value.AutoValue;

import java.util.Set;

@AutoValue
public abstract class EventsSearchFilter {
    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY
    }

    public abstract Alerts alerts();

    public abstract Set<String> eventDefinitions();

    public abstract Set<String> priority();

    public static Builder builder() {
        return new AutoValue_EventsSearchFilter.Builder().alerts(Alerts.INCLUDE).eventDefinitions(Set.of()).priority(Set.of());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder alerts(Alerts alerts);

        public abstract Builder eventDefinitions(Set<String> eventDefinitions);

        public abstract Builder priority(Set<String> priority);

        public abstract EventsSearchFilter build();
    }
}
