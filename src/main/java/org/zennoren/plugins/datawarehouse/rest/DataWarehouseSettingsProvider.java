/*
 * Gives the web interface one setting, enabled, which the backend service reports afresh on each
 * call.
 */
package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;

import java.util.Map;

import org.graylog2.plugin.PluginUISettingsProvider;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;

/**
 * Tells the web interface whether the Data Warehouse has an active backend.
 */
public class DataWarehouseSettingsProvider implements PluginUISettingsProvider {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseSettingsProvider(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @Override
    public Map<String, Object> pluginSettings() {
        // Map.of returns an immutable map, and it would throw if isEnabled returned null.
        return Map.of("enabled", backendService.isEnabled());
    }
}
