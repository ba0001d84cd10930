/*
 * Reads and writes teams in the teams collection, with two operations built for team sync.
 * saveRemoteTeam upserts a team keyed by backend id and remote group id, and setRemoteMemberships
 * moves one user across all teams of a backend. Both match on the backend id, so teams of
 * different backends never affect each other, even when their remote ids are equal. Groups should
 * be saved before memberships are set, because the membership updates only change teams that
 * already exist.
 */
package org.zennoren.plugins.security.teams;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.nin;
import static com.mongodb.client.model.Updates.addToSet;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.pull;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.setOnInsert;

/**
 * Teams and their members, kept in MongoDB.
 */
@Singleton
public class TeamsService {
    public static final String COLLECTION_NAME = "teams";

    private final MongoCollection<TeamDTO> collection;

    @Inject
    public TeamsService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamDTO.class);
    }

    public Optional<TeamDTO> get(String id) {
        // A malformed id would make the ObjectId constructor throw, so it is answered as not found
        // instead; for example, get("abc") is empty.
        if (!ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(eq("_id", new ObjectId(id))).first());
    }

    public List<TeamDTO> findForBackend(String teamSyncBackendId) {
        return collection.find(eq(TeamDTO.FIELD_TEAM_SYNC_BACKEND_ID, teamSyncBackendId)).into(new ArrayList<>());
    }

    /**
     * Creates the team of a remote group, or renames it when the group's name changed.
     */
    public TeamDTO saveRemoteTeam(String teamSyncBackendId, RemoteGroup group) {
        // The upsert with ReturnDocument.AFTER returns the stored team whether or not it existed.
        // On insert, Mongo copies the two equality fields from the filter into the new document,
        // so the backend and remote ids need no explicit set. The name is overwritten every time,
        // while setOnInsert leaves an existing users list untouched.
        return collection.findOneAndUpdate(
                and(eq(TeamDTO.FIELD_TEAM_SYNC_BACKEND_ID, teamSyncBackendId), eq(TeamDTO.FIELD_REMOTE_ID, group.id())),
                combine(set(TeamDTO.FIELD_NAME, group.name()), setOnInsert(TeamDTO.FIELD_USERS, List.of())),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
    }

    /**
     * Puts the user into the backend's teams of the given remote groups and takes him out of the others.
     */
    public void setRemoteMemberships(String teamSyncBackendId, String username, Set<String> remoteIds) {
        // These are two separate updates and are not atomic together. The first adds the user to
        // each matching team, where addToSet avoids duplicates; the second pulls the user from the
        // backend's other teams. With remoteIds empty, in matches nothing and nin matches every
        // team, so the user leaves all of the backend's teams. Example: with teams r1, r2 and r3
        // and remoteIds {r1, r3}, the user is added to r1 and r3 and removed from r2.
        collection.updateMany(and(eq(TeamDTO.FIELD_TEAM_SYNC_BACKEND_ID, teamSyncBackendId), in(TeamDTO.FIELD_REMOTE_ID, remoteIds)),
                addToSet(TeamDTO.FIELD_USERS, username));
        collection.updateMany(and(eq(TeamDTO.FIELD_TEAM_SYNC_BACKEND_ID, teamSyncBackendId), nin(TeamDTO.FIELD_REMOTE_ID, remoteIds)),
                pull(TeamDTO.FIELD_USERS, username));
    }
}
