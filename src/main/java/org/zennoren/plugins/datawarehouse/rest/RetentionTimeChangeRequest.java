package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * A stream's own retention, e.g. "P30D"; null falls back to the global one, zero turns it off.
 */
public record RetentionTimeChangeRequest(@Nullable @JsonProperty("retention_time") Duration retentionTime) {
}
