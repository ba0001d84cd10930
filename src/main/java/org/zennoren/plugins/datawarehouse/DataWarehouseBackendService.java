/*
 * Contract for reading and writing the cluster-wide Data Warehouse config and for storing, finding
 * and deleting backends. Lookups by id or title, and deletion, answer with an Optional instead of
 * null. isEnabled comes in two forms: one reads the stored config, the other tests a given config.
 */
package org.zennoren.plugins.datawarehouse;

import java.util.List;
import java.util.Optional;

/**
 * The stored backends and the cluster-wide config that names the active one.
 */
public interface DataWarehouseBackendService {
    DataWarehouseConfig getConfig();

    boolean isEnabled();

    boolean isEnabled(DataWarehouseConfig config);

    DataWarehouseConfig writeConfig(DataWarehouseConfig config);

    List<DataWarehouseBackendConfig> allBackends();

    DataWarehouseBackendConfig saveBackend(DataWarehouseBackendConfig config);

    Optional<DataWarehouseBackendConfig> getBackend(String backendId);

    Optional<DataWarehouseBackendConfig> findBackendByTitle(String title);

    Optional<DataWarehouseBackendConfig> deleteBackend(String backendId);
}
