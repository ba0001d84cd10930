package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Set;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.events.event.EventDto;

/**
 * The stored record of an indexed event: its status, owner and notes, with the event itself.
 */
@AutoValue
@JsonDeserialize(builder = SecurityEvent.Builder.class)
public abstract class SecurityEvent {
    public enum Status {
        NEW, INVESTIGATING, CLOSED, FALSE_POSITIVE
    }

    @Id
    @ObjectId
    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("event_id")
    public abstract String eventId();

    @JsonProperty("event")
    public abstract EventDto event();

    @Nullable
    @JsonProperty("status")
    public abstract Status status();

    @Nullable
    @JsonProperty("owner")
    public abstract String owner();

    @Nullable
    @JsonProperty("notes")
    public abstract String notes();

    @Nullable
    @JsonProperty("opened_at")
    public abstract DateTime openedAt();

    @Nullable
    @JsonProperty("closed_at")
    public abstract DateTime closedAt();

    @Nullable
    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * The metrics already recorded for this record (DBSecurityEventService adds to it). A save writes back the
     * list of the copy it saves, so a record made inside an update loses {@code open}, which is recorded only
     * when a record is made.
     */
    @Nullable
    @JsonProperty("recorded_metrics")
    public abstract Set<String> recordedMetrics();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * An event that has no record yet is NEW.
     */
    public static SecurityEvent create(EventDto event) {
        return builder().eventId(event.id()).event(event).status(Status.NEW).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SecurityEvent.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty("event_id")
        public abstract Builder eventId(String eventId);

        @JsonProperty("event")
        public abstract Builder event(EventDto event);

        @JsonProperty("status")
        public abstract Builder status(@Nullable Status status);

        @JsonProperty("owner")
        public abstract Builder owner(@Nullable String owner);

        @JsonProperty("notes")
        public abstract Builder notes(@Nullable String notes);

        @JsonProperty("opened_at")
        public abstract Builder openedAt(@Nullable DateTime openedAt);

        @JsonProperty("closed_at")
        public abstract Builder closedAt(@Nullable DateTime closedAt);

        @JsonProperty("updated_at")
        public abstract Builder updatedAt(@Nullable DateTime updatedAt);

        @JsonProperty("recorded_metrics")
        public abstract Builder recordedMetrics(@Nullable Set<String> recordedMetrics);

        public abstract SecurityEvent build();
    }
}
