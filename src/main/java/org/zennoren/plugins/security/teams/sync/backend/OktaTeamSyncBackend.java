/*
 * Connects team sync to Okta: the constructor builds an Okta API client from the auth service
 * config's base URL and the team sync config's API token, and that client is kept for the
 * backend's lifetime and released in close. syncForUser checks that the user exists, runs the
 * inherited syncGroups, then fetches the user's Okta groups and passes them to the inherited
 * syncGroupsForUser. test lists groups with statistics and reports them, while fetchRemoteGroups
 * lists them without statistics. prepareConfigUpdate turns delete or keep token placeholders into
 * a concrete token before a config is saved.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.okta.sdk.resource.model.UserGetSingleton;
import com.unboundid.util.Base64;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.okta.OktaGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaTeamSyncBackend extends AbstractTeamSyncBackend {
    private static final Logger log = LoggerFactory.getLogger(OktaTeamSyncBackend.class);

    private final OktaAPIClient oktaClient;

    public interface Factory extends TeamSyncBackend.Factory<OktaTeamSyncBackend> {
        @Override
        OktaTeamSyncBackend create(TeamSyncBackendDTO backend, AuthServiceBackendDTO authServiceBackendDTO);
    }


    @Inject
    public OktaTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackendDto,
                               @Assisted AuthServiceBackendDTO authServiceBackendDTO,
                               TeamsService teamsService,
                               OktaAPIClient.Factory oktaClientFactory) {
        super(authServiceBackendDTO, teamSyncBackendDto, teamsService);
        // createClient reads the DTO fields set by super, so it must run after the super call.
        this.oktaClient = createClient(oktaClientFactory);
    }

    /**
     * The auth service config is checked first, so when both configs have the wrong type, the
     * exception names the auth service config.
     */
    private OktaAPIClient createClient(OktaAPIClient.Factory apiClientFactory) {
        if (this.authServiceBackendDTO.config() instanceof OktaAuthServiceBackendConfig authServiceBackendConfig) {
            final String baseUrl = authServiceBackendConfig.oktaBaseUrl();
            if (this.teamSyncBackendDto.config() instanceof OktaTeamSyncBackendConfig oktaBackendConfig) {
                final EncryptedValue token = oktaBackendConfig.oktaApiToken();
                return apiClientFactory.create(baseUrl, token);
            }
            throw new IllegalArgumentException("Unsupported team sync backend configuration type: " + teamSyncBackendDto.config());
        }
        throw new IllegalArgumentException("Unsupported auth service backend configuration type: " + authServiceBackendDTO.config());
    }

    @Override
    public void close() throws Exception {
        oktaClient.close();
    }

    @Override
    public void syncForUser(UserDetails userDetails) {
        try {
            // A missing user raises ProvisionException here, so no group syncing happens for that
            // user.
            final UserGetSingleton user = fetchUser(userDetails);

            log.debug("Found user for unique ID <{}>: {}", userDetails.base64AuthServiceUid(), user);

            syncGroups();

            // Fetch the user's Okta groups after syncing all groups
            final Set<OktaGroup> oktaGroups = fetchGroupsForUser(userDetails)
                    .collect(Collectors.toSet());
            log.debug("Found {} groups", oktaGroups.size());

            syncGroupsForUser(userDetails, oktaGroups);
        } catch (Exception e) {
            // Every failure, checked or not, including a missing user, reaches callers wrapped in
            // a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private UserGetSingleton fetchUser(UserDetails userDetails) throws ParseException, ProvisionException {
        // The auth service UID is stored Base64-encoded; the decoded bytes are read as UTF-8 to
        // get the Okta user ID, so an encoded "YWJj" becomes the ID "abc".
        final String userId = new String(Base64.decode(userDetails.base64AuthServiceUid()), StandardCharsets.UTF_8);
        return oktaClient.getUser(userId).orElseThrow(() ->
                new ProvisionException(StringUtils.f("Couldn't find user <%s> in Okta", userId)));
    }

    private Stream<OktaGroup> fetchGroupsForUser(UserDetails userDetails) throws ParseException {
        // Decodes the UID the same way as fetchUser, so both calls look up the same Okta user ID.
        return oktaClient.listUserGroups(new String(Base64.decode(userDetails.base64AuthServiceUid()), StandardCharsets.UTF_8))
                .map(OktaGroup::new);
    }

    private Stream<OktaGroup> listGroups(boolean includeStats) throws Exception {
        // includeStats is passed to the client unchanged: test asks for statistics and
        // fetchRemoteGroups does not.
        return oktaClient.listGroups(1000, includeStats).map(OktaGroup::new);
    }

    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception{
        return listGroups(false).collect(Collectors.toSet());
    }

    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                          @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto) {
        try {
            // Each group becomes one test group result, and the list size is used in the message,
            // so three groups give "Found 3 group(s)".
            final List<TeamSyncBackendTestGroupResult> groupResults = listGroups(true)
                    .map(OktaGroup::toGroupTestResponse).toList();
            return TeamSyncBackendTestResult.createSuccess("Found " + groupResults.size() + " group(s)", ImmutableMap.of("groups", groupResults));
        } catch (Exception e) {
            // Only the exception message goes back to the caller, inside a one-element list.
            return TeamSyncBackendTestResult.createFailure("Couldn't test team-sync backend to retrieve groups",
                    Collections.singletonList(e.getMessage()));
        }
    }

    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend) {
        // The cast throws ClassCastException if the new backend's config is not an Okta team sync
        // config.
        final OktaTeamSyncBackendConfig newConfig = (OktaTeamSyncBackendConfig) newBackend.config();

        // A delete placeholder is replaced by an unset encrypted value, so the stored token is
        // cleared.
        if (newConfig.oktaApiToken().isDeleteValue()) {
            return newBackend.toBuilder()
                    .config(newConfig.toBuilder()
                            .oktaApiToken(EncryptedValue.createUnset())
                            .build())
                    .build();
        }
        // A keep placeholder is replaced by the token from this backend's current config, so an
        // update that leaves the token blank keeps the saved one.
        if (newConfig.oktaApiToken().isKeepValue()) {
            final OktaTeamSyncBackendConfig existingConfig = (OktaTeamSyncBackendConfig) teamSyncBackendDto.config();

            return newBackend.toBuilder()
                    .config(newConfig.toBuilder()
                            .oktaApiToken(existingConfig.oktaApiToken())
                            .build())
                    .build();
        }
        // Any other token value is a new token and is used as sent.
        return newBackend;
    }
}
