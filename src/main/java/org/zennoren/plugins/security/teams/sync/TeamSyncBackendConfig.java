package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Backend specific part of a team sync backend. Each backend registers its type name as a Jackson
 * subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface TeamSyncBackendConfig {
}
