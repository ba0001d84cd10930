/*
 * Serializable result of a backend test, holding a success flag, a message, errors and a free-form
 * result map. Each factory fills the side it does not use with an empty list or map, so neither of
 * those fields is null.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Outcome of testing a team sync backend configuration.
 */
public record TeamSyncBackendTestResult(@JsonProperty("success") boolean success,
                                        @JsonProperty("message") String message,
                                        @JsonProperty("errors") List<String> errors,
                                        @JsonProperty("result") Map<String, Object> result) {

    public static TeamSyncBackendTestResult createSuccess(String message, Map<String, Object> result) {
        return new TeamSyncBackendTestResult(true, message, List.of(), result);
    }

    public static TeamSyncBackendTestResult createFailure(String message, List<String> errors) {
        return new TeamSyncBackendTestResult(false, message, errors, Map.of());
    }
}
