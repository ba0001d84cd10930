/*
 * Stored description of a team sync backend: an optional id and a polymorphic config whose type
 * property picks the concrete class, such as the Okta one.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
@JsonDeserialize(builder = TeamSyncBackendDTO.Builder.class)
public abstract class TeamSyncBackendDTO {
    private static final String FIELD_ID = "id";
    private static final String FIELD_CONFIG = "config";

    /**
     * Null until the backend has an id; AbstractTeamSyncBackend keys every team it saves or
     * updates by this value.
     */
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_CONFIG)
    public abstract TeamSyncBackendConfig config();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies every field into a new builder, so a caller can change one field and keep the rest.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_TeamSyncBackendDTO.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_CONFIG)
        public abstract Builder config(TeamSyncBackendConfig config);

        public abstract TeamSyncBackendDTO build();
    }
}
