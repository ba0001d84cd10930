/*
 * Answers two questions from two lookup tables: which threat chains a sigma rule belongs to, and
 * which rules a chain holds. Each answer comes back as an unmodifiable set. lookupsPresent tells
 * whether both tables are registered with the host's LookupTableService.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import jakarta.inject.Inject;

import java.util.Set;

import org.graylog2.lookup.LookupTableService;

/**
 * The threat chains of a sigma rule and the rules of a chain, from two lookup tables.
 */
public class ThreatLookupService {
    public static final String RULES_CHAINS_TABLE = "core_threat_rules_chains_map";
    public static final String CHAINS_RULES_TABLE = "core_threat_chains_rules_map";

    private final LookupTableService lookupTableService;

    @Inject
    public ThreatLookupService(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    public boolean lookupsPresent() {
        // True only when both tables exist, even though each lookup method reads just one of them.
        return lookupTableService.hasTable(RULES_CHAINS_TABLE) && lookupTableService.hasTable(CHAINS_RULES_TABLE);
    }

    public Set<String> lookupChainsForRule(String sigmaRuleId) {
        // Set.copyOf drops duplicate values and returns an unmodifiable set; it throws
        // NullPointerException if the collection or any element is null.
        return Set.copyOf(lookupTableService.lookupValues(RULES_CHAINS_TABLE, sigmaRuleId));
    }

    public Set<String> lookupRulesForChain(String chainId) {
        return Set.copyOf(lookupTableService.lookupValues(CHAINS_RULES_TABLE, chainId));
    }
}
