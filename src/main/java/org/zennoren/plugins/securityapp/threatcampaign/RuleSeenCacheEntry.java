package org.zennoren.plugins.securityapp.threatcampaign;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * When a sigma rule was last seen.
 */
public record RuleSeenCacheEntry(@JsonProperty("sigma_rule_id") String sigmaRuleId,
                                 @JsonProperty("seen_at") DateTime seenAt) {
}
