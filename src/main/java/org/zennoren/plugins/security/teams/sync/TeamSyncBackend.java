package org.zennoren.plugins.security.teams.sync;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Syncs the groups of a remote directory into teams, for the auth service backend it belongs to.
 */
public interface TeamSyncBackend extends AutoCloseable {

    interface Factory<T extends TeamSyncBackend> {
        T create(TeamSyncBackendDTO backend, AuthServiceBackendDTO authServiceBackendDTO);
    }

    void syncForUser(UserDetails userDetails);

    TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                   @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto);

    TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend);
}
