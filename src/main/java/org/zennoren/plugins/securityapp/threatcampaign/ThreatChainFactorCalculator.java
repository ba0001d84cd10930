package org.zennoren.plugins.securityapp.threatcampaign;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatChainFactorCalculator {
    private static final int DEFAULT_FACTOR = 1;
    public static Logger LOG = LoggerFactory.getLogger(ThreatChainFactorCalculator.class);

    private final ThreatChainService threatChainService;

    @Inject
    public ThreatChainFactorCalculator(final ThreatChainService threatChainService) {
        this.threatChainService = threatChainService;
    }

    /**
     * Returns a factor from 1.0 to 1.1, because rules seen never exceed the distinct rules in the
     * chains.
     */
    public double calculate(final String sigmaRuleId) {

        if (sigmaRuleId == null) {
            // No rule id, so just fail gracefully
            return DEFAULT_FACTOR;
        }
        final ThreatChainRuleState state = threatChainService.recordEventGetState(sigmaRuleId);

        // Math.max keeps the divisor at least 1, so the (0, 0) state returned without lookups
        // gives ratio 0 instead of NaN. Example: 3 of 12 rules seen gives 0.25, so the factor is
        // 1.025.
        final double campaignRatio = (double) state.rulesSeen() / Math.max(state.totalRules(), 1);

        // The factor never drops below DEFAULT_FACTOR: the scaled part is added on top of it.
        return DEFAULT_FACTOR + 0.1 * campaignRatio;
    }
}
