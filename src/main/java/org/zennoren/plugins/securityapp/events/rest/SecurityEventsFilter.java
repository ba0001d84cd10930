/*
 * Holds the filters of a security event search: an optional alerts choice, plus sets of event
 * definitions, priorities, statuses and owners. JSON enters through create, which starts from
 * builder() and overrides only the fields that are present. The resource reads alerts to choose
 * the search mode.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The filters of a security event search. Its implementation is the checked-in AutoValue_SecurityEventsFilter.
 */
public abstract class SecurityEventsFilter {
    /**
     * The constant names must match those of EventsSearchFilter.Alerts, because the resource
     * converts between the two by name.
     */
    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY
    }

    /**
     * The resource reads an empty alerts as INCLUDE.
     */
    public abstract Optional<Alerts> alerts();

    public abstract Set<String> eventDefinitions();

    public abstract Set<String> priority();

    public abstract Set<SecurityEvent.Status> status();

    public abstract Set<String> owner();

    public abstract Builder toBuilder();

    public static Builder builder() {
        // Every set starts empty, so a filter built without them holds empty sets rather than
        // missing ones; alerts is left unset.
        return new AutoValue_SecurityEventsFilter.Builder().eventDefinitions(Set.of()).priority(Set.of()).status(Set.of()).owner(Set.of());
    }

    @JsonCreator
    public static SecurityEventsFilter create(@JsonProperty("alerts") Alerts alerts,
                                              @JsonProperty("event_definitions") Set<String> eventDefinitions,
                                              @JsonProperty("priority") Set<String> priority,
                                              @JsonProperty("status") Set<SecurityEvent.Status> status,
                                              @JsonProperty("owner") Set<String> owner) {
        final Builder builder = builder();
        // Each field is set only when present and keeps its builder() default otherwise. Example:
        // a body with only status NEW gives status NEW and empty definitions, priority and owner.
        Optional.ofNullable(alerts).ifPresent(builder::alerts);
        Optional.ofNullable(eventDefinitions).ifPresent(builder::eventDefinitions);
        Optional.ofNullable(priority).ifPresent(builder::priority);
        Optional.ofNullable(status).ifPresent(builder::status);
        Optional.ofNullable(owner).ifPresent(builder::owner);
        return builder.build();
    }

    public abstract static class Builder {
        public abstract Builder alerts(Alerts alerts);

        public abstract Builder eventDefinitions(Set<String> eventDefinitions);

        public abstract Builder priority(Set<String> priority);

        public abstract Builder status(Set<SecurityEvent.Status> status);

        public abstract Builder owner(Set<String> owner);

        public abstract SecurityEventsFilter build();
    }
}
