package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One remote group found while testing a team sync backend, with the stats the directory reports.
 */
public record TeamSyncBackendTestGroupResult(@JsonProperty("id") String id,
                                             @JsonProperty("name") String name,
                                             @JsonProperty("stats") Map<String, Object> stats) {
}
