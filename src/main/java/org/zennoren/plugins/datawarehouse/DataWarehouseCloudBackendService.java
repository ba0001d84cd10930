/*
 * Backend service that reports the Data Warehouse as disabled and holds no backends. Reading or
 * writing the config, and saving a backend, throw UnsupportedOperationException. Lookups and
 * deletion return empty without touching anything.
 */
package org.zennoren.plugins.datawarehouse;

import java.util.List;
import java.util.Optional;

/**
 * Backend service of cloud installations, where the backend is managed by the cloud platform. The
 * runner is a self-managed node, so nothing binds this; it keeps the smallest body.
 */
public class DataWarehouseCloudBackendService implements DataWarehouseBackendService {
    @Override
    public DataWarehouseConfig getConfig() {
        // Throws instead of returning a default, so any path that reads the config through this
        // service fails with the exception.
        throw new UnsupportedOperationException("Cloud backends are managed by the cloud platform");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(DataWarehouseConfig config) {
        return false;
    }

    @Override
    public DataWarehouseConfig writeConfig(DataWarehouseConfig config) {
        throw new UnsupportedOperationException("Cloud backends are managed by the cloud platform");
    }

    @Override
    public List<DataWarehouseBackendConfig> allBackends() {
        return List.of();
    }

    @Override
    public DataWarehouseBackendConfig saveBackend(DataWarehouseBackendConfig config) {
        throw new UnsupportedOperationException("Cloud backends are managed by the cloud platform");
    }

    @Override
    public Optional<DataWarehouseBackendConfig> getBackend(String backendId) {
        return Optional.empty();
    }

    @Override
    public Optional<DataWarehouseBackendConfig> findBackendByTitle(String title) {
        return Optional.empty();
    }

    /**
     * Deletes nothing and reports no deleted backend.
     */
    @Override
    public Optional<DataWarehouseBackendConfig> deleteBackend(String backendId) {
        return Optional.empty();
    }
}
