package org.zennoren.plugins.securityapp.anomaly.retrieval.codec;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The journal's envelope of an anomaly: its format version and the payload as JSON text.
 */
public record JournaledAnomalyMessage(@JsonProperty("version") int version,
                                      @JsonProperty("payload") String payload) {
}
