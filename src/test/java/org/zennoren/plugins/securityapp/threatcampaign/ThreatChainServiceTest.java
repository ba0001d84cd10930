/*
 * Drives ThreatChainService through a runner from SecurityAppRunner.start, one per test with its
 * own settings, closed after each test. Two results are checked: the normalized risk that index()
 * returns for an event, and the ThreatChainRuleState (seen, total) that recordEventGetState
 * returns. The expected risks fit the raw score times 1 + 0.1 × seen / total rules of the event's
 * chains. Stored sightings are read straight from the threat_rules_seen collection and polled with
 * waitFor, because the tests expect them to be written after the call has returned.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;
import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.bson.Document;
import org.graylog2.database.MongoCollections;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.Tools;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.securityapp.SecurityAppRunner.index;
import static org.zennoren.plugins.securityapp.SecurityAppRunner.start;

class ThreatChainServiceTest {
    private Runner runner;

    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * Reads /scores/normalized_risk from the JSON that index() returns; if that path is missing,
     * Jackson's at() yields a missing node whose asDouble() is 0.0.
     */
    private double risk(String indexed) throws Exception {
        return new ObjectMapper().readTree(indexed).at("/scores/normalized_risk").asDouble();
    }

    /**
     * Gives the sightings as stored in MongoDB, read without going through the service; rows are
     * reduced to their sigma_rule_id values in a set, so duplicate rows collapse.
     */
    private Set<String> storedRules() {
        final MongoCollection<Document> seen = runner.injector.getInstance(MongoDatabase.class).getCollection("threat_rules_seen");
        return seen.find().into(new java.util.ArrayList<>()).stream().map(doc -> doc.getString("sigma_rule_id")).collect(Collectors.toSet());
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), then asserts the condition once more, so
     * a timeout fails the test instead of returning quietly.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void indexedEventsGetTheirChainFactor() throws Exception {
        // With default settings, the factor works out as: rule-recon, 1 of 3 seen, gives 50 × (1 +
        // 0.1/3) ≈ 51.67; rule-lateral, 2 of 4 seen, gives 60 × (1 + 0.1 × 2/4) = 63.
        runner = start(Map.of());
        // rule-recon: 1 of the 3 rules of its chain seen.
        assertEquals(50 * (1 + 0.1 / 3), risk(index(runner, "e1", "d", "rule-recon", 50)), 1e-9);
        // rule-lateral is in both chains, 4 rules in all; recon and lateral are seen.
        assertEquals(60 * 1.05, risk(index(runner, "e2", "d", "rule-lateral", 60)), 1e-9);
        // A rule in no chain and an event without a rule keep their score.
        assertEquals(70, risk(index(runner, "e3", "d", "rule-other", 70)), 1e-9);
        assertEquals(80, risk(index(runner, "e4", "d", null, 80)), 1e-9);
        final ThreatChainService service = runner.injector.getInstance(ThreatChainService.class);
        // Recording rule-recon again leaves seen at 2 (recon and lateral from the indexed events):
        // a repeated rule counts once, and rule-other adds nothing to this chain.
        assertEquals(new ThreatChainRuleState(2, 3), service.recordEventGetState("rule-recon"));
        // Sightings shared by another node count too.
        runner.injector.getInstance(ClusterEventBus.class).post(new SeenRulesUpdated(List.of(new RuleSeenCacheEntry("rule-upload", Tools.nowUTC()))));
        // No wait is needed here: Guava's EventBus hands an event to its subscribers on the
        // posting thread, so rule-upload is counted before post returns, which gives 3 seen of
        // lateral's 4.
        assertEquals(new ThreatChainRuleState(3, 4), service.recordEventGetState("rule-lateral"));
    }

    @Test
    void sightingsAreWrittenInBatchesAndExpire() throws Exception {
        // A batch size of 1 and a 3 s expiry keep both the write and the later removal within
        // waitFor's limit of about 10 s.
        runner = start(Map.of("assets_threat_campaign_update_batch_size", "1", "assets_threat_campaign_expiration_interval", "3s"));
        final ThreatChainService service = runner.injector.getInstance(ThreatChainService.class);
        service.recordEventGetState("rule-recon");
        service.recordEventGetState("rule-lateral");
        service.recordEventGetState("rule-recon");
        // rule-recon was recorded twice but shows once, because storedRules is a set; this checks
        // which rules were written, not how many rows.
        waitFor(() -> storedRules().equals(Set.of("rule-recon", "rule-lateral")));
        // Passes once the expiry has removed every stored row.
        waitFor(() -> storedRules().isEmpty());
        // Expired sightings left the cache as well: only this one counts.
        assertEquals(new ThreatChainRuleState(1, 3), service.recordEventGetState("rule-encrypt"));
    }

    @Test
    void aNewServiceStartsWithTheStoredSightings() throws Exception {
        runner = start(Map.of());
        final ThreatChainService first = runner.injector.getInstance(ThreatChainService.class);
        first.recordEventGetState("rule-recon");
        first.recordEventGetState("rule-lateral");
        // Wait until both rows are stored, so the second service has them to read when it starts.
        waitFor(() -> storedRules().size() == 2);
        final Injector injector = runner.injector;
        // Built outside the injector with its own server EventBus, so sightings recorded through
        // first before it existed can reach it only from the collection.
        final ThreatChainService second = new ThreatChainService(injector.getInstance(MongoCollections.class), injector.getInstance(ClusterEventBus.class),
                new EventBus(), injector.getInstance(ThreatLookupService.class), Executors.newSingleThreadScheduledExecutor(),
                new MetricRegistry(), true, Duration.seconds(1), 10, Duration.days(1));
        second.startAsync().awaitRunning();
        // 3 of 3: rule-recon and rule-lateral come from storage, plus rule-encrypt itself.
        assertEquals(new ThreatChainRuleState(3, 3), second.recordEventGetState("rule-encrypt"));
        // Stopped by the test, since the test started it.
        second.stopAsync().awaitTerminated();
    }

    @Test
    void withoutTheLookupTablesNothingIsAmplified(@TempDir Path dir) throws Exception {
        // An empty JSON object serves as a lookup tables file with no tables; JUnit deletes the
        // @TempDir after the test.
        final Path noTables = Files.writeString(dir.resolve("tables.json"), "{}");
        runner = start(Map.of("lookup_tables_file", noTables.toString()));
        // (0, 0): with no tables, rule-recon belongs to no known chain.
        assertEquals(new ThreatChainRuleState(0, 0), runner.injector.getInstance(ThreatChainService.class).recordEventGetState("rule-recon"));
        // With no chain, the score of 50 comes back unchanged.
        assertEquals(50, risk(index(runner, "e1", "d", "rule-recon", 50)), 1e-9);
    }

    @Test
    void withTheSettingOffNothingIsAmplifiedOrCounted() throws Exception {
        runner = start(Map.of("assets_enable_threat_campaign_amplification", "false"));
        assertEquals(50, risk(index(runner, "e1", "d", "rule-recon", 50)), 1e-9);
        // The indexed event was no sighting: only this one counts, and nothing is written.
        assertEquals(new ThreatChainRuleState(1, 3), runner.injector.getInstance(ThreatChainService.class).recordEventGetState("rule-encrypt"));
        // A fixed pause rather than waitFor: waitFor on an empty set would pass at once, before
        // any write could have happened.
        Thread.sleep(1500);
        assertEquals(Set.of(), storedRules());
    }
}
