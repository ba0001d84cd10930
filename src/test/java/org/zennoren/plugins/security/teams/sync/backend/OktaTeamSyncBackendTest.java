/*
 * Tests the Okta team sync backend against a runner that reads its org data from a JSON file
 * written for each test. It checks that syncing a user creates one team per remote group and
 * follows later membership changes, and that unknown users fail before any team exists. It also
 * checks that the connection test lists groups or reports a token error, and that the host REST
 * calls resolve token markers against a stored backend. Each test starts a fresh Runner in start()
 * and closes it in stop(). Backends come from the injected factory with an encrypted token, and
 * teams are read back from TeamsService under the backend id sync-1.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OktaTeamSyncBackendTest {
    /**
     * Org data the runner serves: the token a backend must present, two users with their group
     * ids, and three groups. No user is in g3, so a test can check that a group without members
     * still becomes a team.
     */
    private static final String ORG = """
            {"api_token": "t0ken",
             "users": [{"id": "u1", "login": "alice@example.com", "groups": ["g1", "g2"]},
                       {"id": "u2", "login": "bob@example.com", "groups": ["g2"]}],
             "groups": [{"id": "g1", "name": "Admins"}, {"id": "g2", "name": "Analysts"}, {"id": "g3", "name": "Auditors"}]}
            """;

    /**
     * JUnit gives each test a fresh directory, so a rewrite of the org file in one test never
     * reaches another.
     */
    @TempDir
    Path dir;
    private Path orgFile;
    private Runner runner;
    private EncryptedValueService encryption;

    @BeforeEach
    void start() throws Exception {
        // Kept as a field so a test can rewrite the org data after the runner has started; the
        // settings below point the runner at this path.
        orgFile = Files.writeString(dir.resolve("org.json"), ORG);
        final Properties settings = new Properties();
        // Port 0 lets the runner take a free port, read back later as runner.httpPort; the admin
        // user here is the one postToHost authenticates as with admin:pw.
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *",
                "okta_standin_file", orgFile.toString()));
        runner = new Runner(settings);
        encryption = runner.injector.getInstance(EncryptedValueService.class);
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * Builds a backend with id sync-1 that holds the given token encrypted, paired with an auth
     * service config at the runner's Okta base URL; any token other than t0ken is refused by the
     * org data.
     */
    private OktaTeamSyncBackend backend(String token) {
        return runner.injector.getInstance(OktaTeamSyncBackend.Factory.class).create(
                TeamSyncBackendDTO.builder().id("sync-1").config(config(encryption.encrypt(token))).build(),
                new AuthServiceBackendDTO(OktaAuthServiceBackendConfig.create(runner.oktaBaseUrl())));
    }

    private static OktaTeamSyncBackendConfig config(EncryptedValue token) {
        return OktaTeamSyncBackendConfig.builder().oktaApiToken(token).build();
    }

    /**
     * The second UserDetails field carries the remote user id Base64-encoded, e.g. u1 becomes
     * dTE=; a value that is not Base64 makes syncForUser throw.
     */
    private static UserDetails user(String name, String oktaId) {
        return new UserDetails(name, Base64.getEncoder().encodeToString(oktaId.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Maps each team stored for sync-1 to its user names, sorted so assertions don't depend on
     * stored order.
     */
    private Map<String, List<String>> membersByTeam() {
        return runner.injector.getInstance(TeamsService.class).findForBackend("sync-1").stream()
                .collect(Collectors.toMap(TeamDTO::name, team -> team.users().stream().sorted().toList()));
    }

    @Test
    void syncForUserKeepsEveryGroupAsTeamAndFollowsMembershipChanges() throws Exception {
        // After these two syncs Auditors (g3) exists with no members, so a team is made for every
        // group, not only for groups someone is in.
        try (OktaTeamSyncBackend backend = backend("t0ken")) {
            backend.syncForUser(user("alice", "u1"));
            backend.syncForUser(user("bob", "u2"));
        }
        assertEquals(Map.of("Admins", List.of("alice"), "Analysts", List.of("alice", "bob"), "Auditors", List.of()), membersByTeam());

        // Moves the first user from g1 and g2 to g3 only; the replace matches only that user's
        // list, since the other list is just g2.
        Files.writeString(orgFile, ORG.replace("\"groups\": [\"g1\", \"g2\"]", "\"groups\": [\"g3\"]"));
        // A fresh backend that syncs only the first user must remove that user from Admins and
        // Analysts and add them to Auditors, while the second user stays in Analysts.
        try (OktaTeamSyncBackend backend = backend("t0ken")) {
            backend.syncForUser(user("alice", "u1"));
        }
        assertEquals(Map.of("Admins", List.of(), "Analysts", List.of("bob"), "Auditors", List.of("alice")), membersByTeam());
    }

    @Test
    void syncForUnknownUserFailsBeforeAnyTeamIsMade() throws Exception {
        try (OktaTeamSyncBackend backend = backend("t0ken")) {
            // An id that no user has makes the call throw a RuntimeException whose cause is a
            // ProvisionException.
            final RuntimeException e = assertThrows(RuntimeException.class, () -> backend.syncForUser(user("zed", "nobody")));
            assertInstanceOf(org.zennoren.security.authservice.ProvisionException.class, e.getCause());
            assertThrows(RuntimeException.class, () -> backend.syncForUser(new UserDetails("zed", "not base64!")));
        }
        // Neither failing call may leave a team behind, even though the groups exist remotely.
        assertTrue(membersByTeam().isEmpty());
    }

    @Test
    void testListsGroupsWithStatsOrReportsTheError() throws Exception {
        try (OktaTeamSyncBackend backend = backend("t0ken")) {
            // With the right token, all three groups are listed, and g2 at index 1 counts the two
            // users that hold it.
            final TeamSyncBackendTestResult result = backend.test(null, null);
            assertTrue(result.success());
            assertEquals("Found 3 group(s)", result.message());
            assertEquals(new TeamSyncBackendTestGroupResult("g2", "Analysts", Map.of("usersCount", 2)),
                    ((List<?>) result.result().get("groups")).get(1));
        }
        // With a wrong token, the backend reports failure with an error message instead of
        // throwing.
        try (OktaTeamSyncBackend backend = backend("wrong")) {
            final TeamSyncBackendTestResult result = backend.test(null, null);
            assertFalse(result.success());
            assertTrue(result.errors().get(0).contains("Invalid token"), result.errors().toString());
        }
    }

    /**
     * POSTs to the Okta team sync host endpoint named by call, as admin. storedBackend and
     * newToken are inserted as raw JSON text, and newToken becomes the okta_api_token marker
     * object. Any status other than 200 fails the test and shows the body.
     */
    private HttpResponse<String> postToHost(String call, String storedBackend, String newToken) throws Exception {
        final String body = """
                {"auth_service_backend": %s,
                 "team_sync_backend": %s,
                 "new_team_sync_backend": {"id": "sync-1", "config": {"type": "okta", "okta_api_token": %s}}}"""
                .formatted(runner.injector.getInstance(ObjectMapper.class).writeValueAsString(new AuthServiceBackendDTO(
                        OktaAuthServiceBackendConfig.create(runner.oktaBaseUrl()))), storedBackend, newToken);
        final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + runner.httpPort + "/api/host/team-sync/okta/" + call))
                .header("Content-Type", "application/json").header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    /**
     * The cast fails unless the answer's config reads back as the Okta sync config.
     */
    private EncryptedValue savedToken(String answer) throws Exception {
        return ((OktaTeamSyncBackendConfig) runner.injector.getInstance(ObjectMapper.class)
                .readValue(answer, TeamSyncBackendDTO.class).config()).oktaApiToken();
    }

    @Test
    void hostUpdateCallResolvesTokenMarkersAgainstTheStoredBackend() throws Exception {
        final ObjectMapper objectMapper = runner.injector.getInstance(ObjectMapper.class);
        final String stored = objectMapper.writeValueAsString(TeamSyncBackendDTO.builder().id("sync-1")
                .config(config(encryption.encrypt("t0ken"))).build());

        // keep_value carries the stored t0ken over, and the answer keeps the okta type tag that
        // savedToken needs to read it back.
        final String kept = postToHost("update", stored, "{\"keep_value\": true}").body();
        assertTrue(kept.contains("\"type\":\"okta\""), kept);
        assertEquals("t0ken", encryption.decrypt(savedToken(kept)));
        // delete_value yields an unset token, while set_value encrypts the plain value it is
        // given.
        assertEquals(EncryptedValue.createUnset(), savedToken(postToHost("update", stored, "{\"delete_value\": true}").body()));
        assertEquals("new", encryption.decrypt(savedToken(postToHost("update", stored, "{\"set_value\": \"new\"}").body())));

        // The kept answer serves as the stored backend of a test call; success shows that it
        // carries a usable encrypted token.
        final HttpResponse<String> test = postToHost("test", kept, "{\"keep_value\": true}");
        assertTrue(objectMapper.readValue(test.body(), TeamSyncBackendTestResult.class).success(), test.body());
    }

    @Test
    void createRefusesOtherConfigTypes() {
        final OktaTeamSyncBackend.Factory factory = runner.injector.getInstance(OktaTeamSyncBackend.Factory.class);
        // The factory refuses a sync config of another type, and also an Okta sync config paired
        // with a non-Okta auth service config.
        assertThrows(IllegalArgumentException.class, () -> factory.create(
                TeamSyncBackendDTO.builder().config(new org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig() {}).build(),
                new AuthServiceBackendDTO(OktaAuthServiceBackendConfig.create(runner.oktaBaseUrl()))));
        assertThrows(IllegalArgumentException.class, () -> factory.create(
                TeamSyncBackendDTO.builder().config(config(encryption.encrypt("t0ken"))).build(),
                new AuthServiceBackendDTO(new org.zennoren.security.authservice.AuthServiceBackendConfig() {})));
    }

    @Test
    void closeClosesTheClient() throws Exception {
        final OktaTeamSyncBackend backend = backend("t0ken");
        backend.close();
        // Once closed, the connection test reports failure rather than succeeding.
        assertFalse(backend.test(null, null).success());
    }
}
