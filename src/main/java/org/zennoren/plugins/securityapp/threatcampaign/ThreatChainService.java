/*
 * Keeps the time each sigma rule was last seen, in an in-memory map and a MongoDB collection, and
 * reports how many rules of a given rule's chains have been seen. recordEventGetState caches and
 * enqueues each sighting. A fixed-delay task started by startUp, when enabled, drains the queue in
 * batches, upserts them, posts each batch on the cluster event bus and evicts expired sightings
 * from both stores. handleSeenRulesUpdated applies posted batches to the local map. startUp first
 * loads stored sightings, and shutDown waits up to 60 seconds for the queue to empty before
 * cancelling the task.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Duration;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.threatcampaign.model.SeenRule;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ThreatChainService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(ThreatChainService.class);
    private static final String METRIC_QUEUE_SIZE = "size";
    private static final String SEEN_THREAT_RULES_COLLECTION = "threat_rules_seen";

    private final MongoCollection<SeenRule> seenRulesCollection;
    private final ClusterEventBus clusterEventBus;
    private final Duration expirationInterval;
    /**
     * Sightings waiting to be written to MongoDB, added by recordEventGetState and polled only by
     * the scheduled task; it can hold several entries for one rule.
     */
    private final ConcurrentLinkedQueue<RuleSeenCacheEntry> eventSeenDBUpdateQueue;
    /**
     * Latest sighting per sigma rule id; its key set is what recordEventGetState counts as seen.
     */
    private final Map<String, RuleSeenCacheEntry> ruleSeenCache;
    /**
     * Rule ids per chain id, refreshed from the lookups for a rule's chains on each
     * recordEventGetState call.
     */
    private final Map<String, Set<String>> chainRulesCache;
    private final ThreatLookupService lookupService;
    private final ScheduledExecutorService scheduler;
    private final MetricRegistry metricRegistry;
    private final boolean enabled;
    private final Duration updateInterval;
    private final Integer updateBatchSize;
    private ScheduledFuture<?> periodicUpdate;
    /**
     * Repeats the drain check once a second while it returns anything other than TRUE, and throws
     * RetryException after 60 seconds.
     */
    final Retryer<Boolean> queueDrainRetryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(Predicates.not(Predicates.equalTo(Boolean.TRUE)))
            .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(60, TimeUnit.SECONDS))
            .build();

    @Inject
    public ThreatChainService(MongoCollections mongoCollections,
                              ClusterEventBus clusterEventBus,
                              EventBus eventBus,
                              ThreatLookupService lookupService,
                              @Named("daemonScheduler") ScheduledExecutorService scheduler,
                              MetricRegistry metricRegistry,
                              @Named("assets_enable_threat_campaign_amplification") boolean enabled,
                              @Named("assets_threat_campaign_update_interval") Duration updateInterval,
                              @Named("assets_threat_campaign_update_batch_size") Integer updateBatchSize,
                              @Named("assets_threat_campaign_expiration_interval") Duration expirationInterval) {
        this.seenRulesCollection = mongoCollections.collection(SEEN_THREAT_RULES_COLLECTION, SeenRule.class);
        this.clusterEventBus = clusterEventBus;
        // Registers this instance so handleSeenRulesUpdated receives SeenRulesUpdated events from
        // this bus.
        eventBus.register(this);

        this.expirationInterval = expirationInterval;

        // The unique index keeps one document per rule id, which the upserts in bulkSetEventsSeen
        // match on.
        seenRulesCollection.createIndex(Indexes.ascending("sigma_rule_id"), new IndexOptions().unique(true));
        this.lookupService = lookupService;
        this.scheduler = scheduler;
        this.metricRegistry = metricRegistry;
        this.enabled = enabled;
        this.updateInterval = updateInterval;
        this.updateBatchSize = updateBatchSize;

        this.eventSeenDBUpdateQueue = new ConcurrentLinkedQueue<>();
        // Message processing threads, the scheduled task and the event handler all use them.
        this.ruleSeenCache = new ConcurrentHashMap<>();
        this.chainRulesCache = new ConcurrentHashMap<>();
    }

    @Override
    protected void startUp() {
        LOG.debug("Initializing threat chain persistence processing queue.");
        if (!enabled) {
            LOG.info("Threat chain update is disabled.");
            return;
        }
        // Seeds the map from stored sightings so that rules seen before a restart still count
        // toward their chains; try-with-resources closes the cursor stream.
        try (Stream<SeenRule> stream = MongoUtils.stream(seenRulesCollection.find())) {
            stream.forEach(r -> ruleSeenCache.put(r.sigmaRuleId(), new RuleSeenCacheEntry(r.sigmaRuleId(), r.seenAt())));
        }
        // An initial delay of 0 runs the first drain at once; with a fixed delay a slow run
        // postpones the next one instead of overlapping it.
        periodicUpdate = scheduler.scheduleWithFixedDelay(periodicUpdateTask(), 0, updateInterval.toSeconds(), TimeUnit.SECONDS);
        LOG.debug("Threat chain persistence processing queue initialization complete.");
    }

    private Runnable periodicUpdateTask() {
        final Runnable update = () -> {
            // Keeps taking batches until the queue is empty, so entries added while a batch is
            // written are drained in the same run.
            while (!eventSeenDBUpdateQueue.isEmpty()) {
                List<RuleSeenCacheEntry> batch = new ArrayList<>();
                // Takes at most updateBatchSize entries per batch; with a size of 100 and 250
                // queued, the batches hold 100, 100 and 50.
                for (int i = 0; i < updateBatchSize; i++) {
                    final RuleSeenCacheEntry ruleSeenCacheEntry = eventSeenDBUpdateQueue.poll();
                    if (ruleSeenCacheEntry == null) {
                        LOG.debug("Reached the end of rules seen queue.");
                        break;
                    }
                    batch.add(ruleSeenCacheEntry);
                }
                LOG.debug("Polled batch [{}] of rules seen.", batch.size());
                bulkSetEventsSeen(batch);
                batch.forEach(r -> ruleSeenCache.put(r.sigmaRuleId(), r));
                // Other nodes' handlers put these entries into their own maps, keeping seen counts
                // aligned across the cluster.
                clusterEventBus.post(new SeenRulesUpdated(batch));
            }
            LOG.trace("Queue empty. Will attempt to poll again in [{}] seconds.", updateInterval.toSeconds());

            // Evict rules seen before the expiration interval from the cache and the database
            final DateTime expirationTime = Tools.nowUTC().minusSeconds((int) expirationInterval.toSeconds());
            // With an expiration interval of 86400 seconds, a rule last seen 25 hours ago is
            // removed and no longer counts as seen for its chains.
            ruleSeenCache.entrySet().removeIf(entry -> entry.getValue().seenAt().isBefore(expirationTime));
            // Applies the same cutoff to stored documents through their seen_at field.
            seenRulesCollection.deleteMany(Filters.lt("seen_at", expirationTime));
        };
        return () -> {
            try {
                update.run();
            } catch (Exception e) {
                // Caught, so a failed run doesn't end the fixed-delay schedule.
                LOG.error("Threat chain update failed, retrying in [{}] seconds.", updateInterval.toSeconds(), e);
            }
        };
    }

    public ThreatChainRuleState recordEventGetState(final String sigmaRuleId) {
        // The sighting goes into the map at once, so the counts below include this rule, while the
        // database write waits for the scheduled task.
        RuleSeenCacheEntry seen = new RuleSeenCacheEntry(sigmaRuleId, Tools.nowUTC());
        eventSeenDBUpdateQueue.add(seen);
        ruleSeenCache.put(sigmaRuleId, seen);
        // Without both lookup tables no chains can be resolved, so the state is (0, 0); the
        // sighting above is still recorded.
        if (!lookupService.lookupsPresent()) {
            LOG.trace("Required core lookups [{}] or [{}] are not present, so threat calculation cannot be performed", ThreatLookupService.RULES_CHAINS_TABLE, ThreatLookupService.CHAINS_RULES_TABLE);
            return new ThreatChainRuleState(0, 0);
        }

        // Find all chains the rule belongs to
        final Set<String> chainsForRule = lookupService.lookupChainsForRule(sigmaRuleId);
        // Build rule caches for all chains for rule
        for (String chainId : chainsForRule) {
            // Fills the chain entries before the counts below read them with get.
            chainRulesCache.put(chainId, lookupService.lookupRulesForChain(chainId));
        }

        // A live, weakly consistent view of the concurrent map, so sightings added or evicted by
        // other threads during counting may or may not be included.
        final Set<String> seenRuleIds = ruleSeenCache.keySet();
        // Distinct rules over all chains of this rule: chains A = {r1, r2, r3} and B = {r3, r4}
        // give 4. A rule in no chain gives 0.
        final int allRulesInChainsForRule = (int) chainsForRule.stream()
                // Get all sigma rule IDs in the chains this rule belongs to:
                .flatMap(chainId -> chainRulesCache.get(chainId).stream())
                .distinct().count();
        // Seen ids that belong to any of those chains: with r1 and r3 seen in the example above
        // this is 2, giving state (2, 4).
        final int rulesSeenAllChains = (int) seenRuleIds.stream()
                // Select all rules seen that are in chainsForRule
                .filter(seenRuleId -> chainsForRule.stream().anyMatch(cid -> chainRulesCache.get(cid).contains(seenRuleId)))
                .distinct()
                .count();
        return new ThreatChainRuleState(rulesSeenAllChains, allRulesInChainsForRule);
    }

    private void bulkSetEventsSeen(final List<RuleSeenCacheEntry> batch) {
        // An empty batch returns without calling bulkWrite.
        if (batch.isEmpty()) {
            return;
        }
        // Several sightings of one rule in a batch become a single update carrying the latest
        // seenAt; r1 seen at t1 and again at t2 > t1 yields one upsert with t2.
        final List<UpdateOneModel<SeenRule>> updates = batch.stream()
                // Deduplicate by sigmaRuleId, choosing the latest seenAt
                .collect(Collectors.groupingBy(RuleSeenCacheEntry::sigmaRuleId,
                        Collectors.maxBy(Comparator.comparing(RuleSeenCacheEntry::seenAt)))).values()
                .stream()
                .flatMap(Optional::stream)
                .map(r -> {
                    final Bson match = Filters.eq("sigma_rule_id", r.sigmaRuleId());
                    final Document set = new Document("$set", new SeenRule(null, r.sigmaRuleId(), r.seenAt()));
                    // Upsert inserts a document for a rule not yet stored and otherwise overwrites
                    // the fields of the existing one.
                    return new UpdateOneModel<SeenRule>(match, set, new UpdateOptions().upsert(true));
                }).toList();
        // A write failure is only logged: the caller still caches and posts the batch, and the
        // entries are not put back in the queue.
        try {
            seenRulesCollection.bulkWrite(updates);
        } catch (Exception e) {
            LOG.error("Failed to bulk write [{}] seen rules.", updates.size(), e);
        }
    }

    @Subscribe
    public void handleSeenRulesUpdated(SeenRulesUpdated updated) {
        // Each received entry replaces the map entry for its rule id, whichever of the two seenAt
        // values is later.
        updated.rules().forEach(r -> ruleSeenCache.put(r.sigmaRuleId(), r));
    }

    @Override
    protected void shutDown() {
        metricRegistry.remove(queueSizeMetricName());
        if (!enabled) {
            return;
        }
        // Blocks until the scheduled task has emptied the queue or 60 seconds pass; cancel(false)
        // then lets a run already in progress finish.
        waitForEmptyQueue();
        periodicUpdate.cancel(false);
    }


    private void waitForEmptyQueue() {
        LOG.debug("Waiting until queued threat events seen drain to MongoDB.");
        Callable<Boolean> checkForEmptyQueue = () -> {
            if (eventSeenDBUpdateQueue.isEmpty()) {
                return true;
            } else {
                LOG.debug("Waiting for queue to drain to MongoDB [{}]", eventSeenDBUpdateQueue.size());
                return false;
            }
        };
        try {
            // Runs the check through queueDrainRetryer, so the queue is polled once a second.
            queueDrainRetryer.call(checkForEmptyQueue);
        } catch (RetryException e) {
            // Timing out is only logged; shutdown continues with the remaining entries still
            // queued.
            LOG.debug("Queue not empty after 60s. Giving up.");
            return;
        } catch (ExecutionException e) {
            LOG.error("Error while waiting for empty queue.", e);
            return;
        }
        LOG.debug("Events have successfully drained to MongoDB.");
    }

    private String queueSizeMetricName() {
        // Joins this class's name and "size" with a dot.
        return MetricRegistry.name(this.getClass(), METRIC_QUEUE_SIZE);
    }

}
