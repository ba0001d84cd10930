package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainFactorCalculator;
import org.zennoren.plugins.views.search.searchtypes.events.EventQuerySearchTypeSupplier;

/**
 * Raises an event's normalized risk score by the threat chain factor of its sigma rule, before the event
 * is indexed. Every event with a sigma rule counts as a sighting of that rule. With the setting
 * assets_enable_threat_campaign_amplification off, events are left as they are and nothing is counted.
 */
public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {
    public static final String SIGMA_RULE_ID_FIELD = "sigma_rule_id";
    public static final String NORMALIZED_RISK = "normalized_risk";

    private final ThreatChainFactorCalculator factorCalculator;
    private final boolean enabled;

    @Inject
    public RiskScoreEventModifier(ThreatChainFactorCalculator factorCalculator,
                                  @Named("assets_enable_threat_campaign_amplification") boolean enabled) {
        this.factorCalculator = factorCalculator;
        this.enabled = enabled;
    }

    @Override
    public EventDto accept(EventDto event) {
        final String sigmaRuleId = event.fields().get(SIGMA_RULE_ID_FIELD);
        if (!enabled || sigmaRuleId == null) {
            return event;
        }
        final double factor = factorCalculator.calculate(sigmaRuleId);
        final Double risk = event.scores().get(NORMALIZED_RISK);
        if (risk == null) {
            return event;
        }
        final Map<String, Double> scores = new HashMap<>(event.scores());
        scores.put(NORMALIZED_RISK, risk * factor);
        return event.withScores(scores);
    }
}
