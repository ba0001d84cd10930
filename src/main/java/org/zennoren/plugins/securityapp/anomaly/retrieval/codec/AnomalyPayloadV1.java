package org.zennoren.plugins.securityapp.anomaly.retrieval.codec;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalySource;

/**
 * Version 1 of an anomaly payload: the detector and its result.
 */
public record AnomalyPayloadV1(@JsonProperty("detector_id") String detectorId,
                               @JsonProperty("detector_name") String detectorName,
                               @JsonProperty("anomaly_source") AnomalySource anomalySource) {
}
