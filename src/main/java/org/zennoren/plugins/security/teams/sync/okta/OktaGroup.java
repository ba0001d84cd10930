/*
 * Adapts an Okta SDK group into a RemoteGroup for team sync and into a test result row, copying
 * the id, the profile name and any embedded stats.
 */
package org.zennoren.plugins.security.teams.sync.okta;

import com.okta.sdk.resource.model.Group;

import java.util.Map;

import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;

/**
 * An Okta group. The stats are only present when the group list was asked to expand them.
 */
public record OktaGroup(String id, String name, Map<String, Object> stats) implements RemoteGroup {

    public OktaGroup(Group group) {
        this(group.getId(), group.getProfile().getName(), stats(group));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stats(Group group) {
        // The embedded map is null unless the list expanded something. A missing or non-map stats
        // entry yields an empty map, so stats is never null.
        if (group.getEmbedded() != null && group.getEmbedded().get("stats") instanceof Map<?, ?> stats) {
            return (Map<String, Object>) stats;
        }
        return Map.of();
    }

    public TeamSyncBackendTestGroupResult toGroupTestResponse() {
        return new TeamSyncBackendTestGroupResult(id, name, stats);
    }
}
