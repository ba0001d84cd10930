/*
 * Holds the status, owner and notes to apply to an event record, read from JSON through its
 * builder. The builder starts with status NEW, and addNotes appends to notes already set, so notes
 * can be built up in steps before build.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The status, owner and notes an event record gets. The status is NEW unless one is given.
 */
@AutoValue
@JsonDeserialize(builder = UpdateSecurityEventRequest.Builder.class)
public abstract class UpdateSecurityEventRequest implements SecurityEventRequest {
    @Nullable
    @JsonProperty("status")
    @Override
    public abstract SecurityEvent.Status status();

    @Nullable
    @JsonProperty("owner")
    @Override
    public abstract String owner();

    @Nullable
    @JsonProperty("notes")
    @Override
    public abstract String notes();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Jackson builds through this JsonCreator, so a body without status gets NEW, while an
            // explicit null status replaces it with null.
            return new AutoValue_UpdateSecurityEventRequest.Builder().status(SecurityEvent.Status.NEW);
        }

        @JsonProperty("status")
        public abstract Builder status(@Nullable SecurityEvent.Status status);

        @JsonProperty("owner")
        public abstract Builder owner(@Nullable String owner);

        @JsonProperty("notes")
        public abstract Builder notes(@Nullable String notes);

        /**
         * The notes set so far, which are empty while none have been set; addNotes reads them.
         */
        abstract Optional<String> notes();

        /**
         * Adds the text on a new line after the notes so far.
         */
        public Builder addNotes(String note) {
            // Example: notes a followed by addNotes(b) gives a, then a newline, then b; with no
            // notes yet, the result is just b.
            return notes(notes().map(existing -> existing + "\n" + note).orElse(note));
        }

        public abstract UpdateSecurityEventRequest build();
    }
}
