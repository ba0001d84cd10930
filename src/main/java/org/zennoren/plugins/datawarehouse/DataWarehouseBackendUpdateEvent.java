package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Posted on the cluster event bus when the active backend or its settings change; a null backend
 * id means the Data Warehouse was disabled.
 */
public record DataWarehouseBackendUpdateEvent(@Nullable @JsonProperty("backend_id") String backendId) {
    public static DataWarehouseBackendUpdateEvent forBackend(DataWarehouseBackendConfig backend) {
        return new DataWarehouseBackendUpdateEvent(backend.id());
    }

    public static DataWarehouseBackendUpdateEvent disabled() {
        return new DataWarehouseBackendUpdateEvent(null);
    }
}
