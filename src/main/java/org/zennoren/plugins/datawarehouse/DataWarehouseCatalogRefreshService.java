package org.zennoren.plugins.datawarehouse;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;

/**
 * Keeps the catalog entries in step with the tables of the active catalog. Started and stopped by
 * the runtime service with each catalog.
 */
public class DataWarehouseCatalogRefreshService extends AbstractIdleService {
    private final IcebergCatalog catalog;
    private final DataWarehouseReader reader;

    @Inject
    public DataWarehouseCatalogRefreshService(@Assisted IcebergCatalog catalog, @Assisted DataWarehouseReader reader) {
        this.catalog = catalog;
        this.reader = reader;
    }

    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }

    public interface Factory {
        DataWarehouseCatalogRefreshService create(IcebergCatalog catalog, DataWarehouseReader reader);
    }
}
