package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * Whether a stream's messages go to the Data Warehouse, and its own retention (null: the global
 * one; zero: none).
 */
public record DataWarehouseArchivingConfiguration(@JsonProperty("stream_id") String streamId,
                                                  @JsonProperty("enabled") boolean enabled,
                                                  @Nullable @JsonProperty("retention_time") Duration retentionTime) {
}
