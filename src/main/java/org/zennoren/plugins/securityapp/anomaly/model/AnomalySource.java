/*
 * Jackson model of one anomaly detection result, with its scores, time bounds, per-feature values
 * and entity keys. The nested records hold one feature value and one entity name/value pair. The
 * compact constructor replaces absent lists with empty ones, so readers can iterate without null
 * checks.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

/**
 * One anomaly detection result, as the anomaly detector writes it; times are epoch milliseconds.
 */
public record AnomalySource(@JsonProperty("confidence") double confidence,
                            @JsonProperty("anomaly_score") double anomalyScore,
                            @JsonProperty("anomaly_grade") double anomalyGrade,
                            @JsonProperty("data_start_time") DateTime dataStartTime,
                            @JsonProperty("data_end_time") DateTime dataEndTime,
                            @JsonProperty("approx_anomaly_start_time") DateTime approximateAnomalyStartTime,
                            @JsonProperty("execution_start_time") DateTime executionStartTime,
                            @JsonProperty("execution_end_time") DateTime executionEndTime,
                            @JsonProperty("feature_data") List<FeatureData> featureData,
                            @JsonProperty("entity") List<Entity> entity) {
    public AnomalySource {
        // A payload without feature_data or entity arrives here as null and is replaced by an
        // empty immutable list; for example, a result with no entity gives entity() equal to an
        // empty list.
        featureData = featureData == null ? List.of() : featureData;
        entity = entity == null ? List.of() : entity;
    }

    public record FeatureData(@JsonProperty("feature_name") String featureName,
                              @JsonProperty("data") double data) {
    }

    /**
     * The value keeps whatever JSON type arrives, such as a string or a number, so callers must
     * check its type before using it.
     */
    public record Entity(@JsonProperty("name") String name,
                         @JsonProperty("value") Object value) {
    }
}
