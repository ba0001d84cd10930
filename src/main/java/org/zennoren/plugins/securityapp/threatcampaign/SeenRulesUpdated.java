package org.zennoren.plugins.securityapp.threatcampaign;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Sightings one node wrote to MongoDB, for the other nodes' caches.
 */
public record SeenRulesUpdated(@JsonProperty("rules") List<RuleSeenCacheEntry> rules) {
}
