/*
 * Looks up the active backend in the backend service on every call and turns its settings into the
 * backend id, warehouse location and Iceberg properties that IcebergCatalogFactory consumes. The
 * settings receive the encrypted value service and the location in order to build those
 * properties, so no settings are cached between calls.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;

import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;

/**
 * The catalog settings of the active backend.
 */
public class DataWarehouseIcebergSettingsProvider {
    private final DataWarehouseBackendService backendService;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public DataWarehouseIcebergSettingsProvider(DataWarehouseBackendService backendService,
                                                EncryptedValueService encryptedValueService) {
        this.backendService = backendService;
        this.encryptedValueService = encryptedValueService;
    }

    public Settings get() {
        final String activeBackend = backendService.getConfig().activeBackend();
        // If the active id names no stored backend, the call fails with IllegalStateException
        // instead of returning partial settings.
        final DataWarehouseBackendConfig backend = backendService.getBackend(activeBackend)
                .orElseThrow(() -> new IllegalStateException("No active Data Warehouse backend"));
        final String location = backend.settings().warehouseLocation();
        return new Settings(backend.id(), location, backend.settings().toIcebergProperties(encryptedValueService, location));
    }

    public record Settings(String backendId, String warehouseLocation, Map<String, String> properties) {
    }
}
