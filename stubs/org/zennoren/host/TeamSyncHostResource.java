// Stand-in for what the host does with a team sync backend: sync a user's teams, test a backend configuration, prepare its update.
package org.zennoren.host;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

@Path("/host/team-sync/{type}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TeamSyncHostResource {
    public record Request(@JsonProperty("auth_service_backend") AuthServiceBackendDTO authServiceBackend,
                          @JsonProperty("team_sync_backend") TeamSyncBackendDTO teamSyncBackend,
                          @JsonProperty("user") UserDetails user,
                          @JsonProperty("new_team_sync_backend") TeamSyncBackendDTO newTeamSyncBackend) {
    }

    private final Map<String, TeamSyncBackend.Factory<?>> factories;
    private final TeamsService teamsService;

    @Inject
    public TeamSyncHostResource(Map<String, TeamSyncBackend.Factory<?>> factories, TeamsService teamsService) {
        this.factories = factories;
        this.teamsService = teamsService;
    }

    /**
     * Syncs the user's teams and answers with the teams of the backend.
     */
    @POST
    @Path("sync")
    public List<TeamDTO> sync(@PathParam("type") String type, Request request) throws Exception {
        try (TeamSyncBackend backend = factory(type).create(request.teamSyncBackend(), request.authServiceBackend())) {
            backend.syncForUser(request.user());
        }
        return teamsService.findForBackend(request.teamSyncBackend().id());
    }

    @POST
    @Path("test")
    public TeamSyncBackendTestResult test(@PathParam("type") String type, Request request) throws Exception {
        try (TeamSyncBackend backend = factory(type).create(request.teamSyncBackend(), request.authServiceBackend())) {
            return backend.test(null, null);
        }
    }

    /**
     * The host's part of saving a changed backend: the stored backend prepares the new one, and the answer is what
     * would be saved.
     */
    @POST
    @Path("update")
    public TeamSyncBackendDTO update(@PathParam("type") String type, Request request) throws Exception {
        try (TeamSyncBackend backend = factory(type).create(request.teamSyncBackend(), request.authServiceBackend())) {
            return backend.prepareConfigUpdate(request.newTeamSyncBackend());
        }
    }

    private TeamSyncBackend.Factory<?> factory(String type) {
        final TeamSyncBackend.Factory<?> factory = factories.get(type);
        if (factory == null) {
            throw new NotFoundException("No team sync backend of type " + type);
        }
        return factory;
    }
}
