/*
 * Immutable team record stored in MongoDB, whose id maps to the document's _id as an ObjectId;
 * Jackson builds instances through the AutoValue builder. The two nullable fields tie a team to a
 * sync backend and a remote group. TeamsService matches on that pair to find or create a synced
 * team, and edits the users set in place with Mongo set operators.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Set;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team. Teams made by a team sync backend carry the backend's ID and the remote group's ID.
 */
@AutoValue
@JsonDeserialize(builder = TeamDTO.Builder.class)
public abstract class TeamDTO {
    /**
     * These names are both the JSON keys and the Mongo field names, and TeamsService queries use
     * them directly, so renaming one leaves existing documents under the old key.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TEAM_SYNC_BACKEND_ID = "team_sync_backend_id";
    public static final String FIELD_REMOTE_ID = "remote_id";
    public static final String FIELD_USERS = "users";

    @Id
    @ObjectId
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @Nullable
    @JsonProperty(FIELD_TEAM_SYNC_BACKEND_ID)
    public abstract String teamSyncBackendId();

    @Nullable
    @JsonProperty(FIELD_REMOTE_ID)
    public abstract String remoteId();

    @JsonProperty(FIELD_USERS)
    public abstract Set<String> users();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            // Users defaults to an empty set so that a stored document without a users field, or a
            // builder that never sets it, still builds. Without this default, AutoValue would
            // throw for the missing non-null property.
            return new AutoValue_TeamDTO.Builder().users(Set.of());
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TEAM_SYNC_BACKEND_ID)
        public abstract Builder teamSyncBackendId(@Nullable String teamSyncBackendId);

        @JsonProperty(FIELD_REMOTE_ID)
        public abstract Builder remoteId(@Nullable String remoteId);

        @JsonProperty(FIELD_USERS)
        public abstract Builder users(Set<String> users);

        public abstract TeamDTO build();
    }
}
