/*
 * Count of seen rules and of distinct rules across a rule's threat chains.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

public record ThreatChainRuleState(int rulesSeen, int totalRules) {
}
