/*
 * Base class for team sync backends that holds the two DTOs and the team store. Subclasses supply
 * fetchRemoteGroups. syncGroups turns every fetched group into a team under this backend's id, and
 * syncGroupsForUser then sets one user's memberships from the groups the user belongs to. The
 * membership step only touches teams that already exist, so syncGroups has to run first whenever a
 * group may be new.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Keeps the remote groups of a backend as teams and the user's memberships in them.
 */
public abstract class AbstractTeamSyncBackend implements TeamSyncBackend {
    protected final AuthServiceBackendDTO authServiceBackendDTO;
    protected final TeamSyncBackendDTO teamSyncBackendDto;
    protected final TeamsService teamsService;

    protected AbstractTeamSyncBackend(AuthServiceBackendDTO authServiceBackendDTO,
                                      TeamSyncBackendDTO teamSyncBackendDto,
                                      TeamsService teamsService) {
        this.authServiceBackendDTO = authServiceBackendDTO;
        this.teamSyncBackendDto = teamSyncBackendDto;
        this.teamsService = teamsService;
    }

    protected abstract Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception;

    protected void syncGroups() throws Exception {
        // Each group gets its own upsert, so a failure midway keeps the groups saved before it. An
        // exception from the fetch propagates before any write happens.
        for (RemoteGroup group : fetchRemoteGroups()) {
            teamsService.saveRemoteTeam(teamSyncBackendDto.id(), group);
        }
    }

    protected void syncGroupsForUser(UserDetails userDetails, Set<? extends RemoteGroup> userGroups) {
        // Only the group ids matter for membership, and the names are ignored. An empty set
        // removes the user from every team of this backend.
        final Set<String> remoteIds = userGroups.stream().map(RemoteGroup::id).collect(Collectors.toSet());
        teamsService.setRemoteMemberships(teamSyncBackendDto.id(), userDetails.username(), remoteIds);
    }
}
