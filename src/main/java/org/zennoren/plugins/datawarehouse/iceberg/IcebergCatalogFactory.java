/*
 * Turns resolved backend settings into an initialized Hadoop catalog named data-warehouse and
 * wraps it together with the backend id.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogProperties;
import org.apache.iceberg.hadoop.HadoopCatalog;

/**
 * Builds the catalog of a backend at its warehouse location.
 */
public class IcebergCatalogFactory {
    public IcebergCatalog create(DataWarehouseIcebergSettingsProvider.Settings settings) {
        final Map<String, String> properties = new HashMap<>(settings.properties());
        // This is set after the properties are copied, so the settings' warehouse location wins
        // over any warehouse key in the property map.
        properties.put(CatalogProperties.WAREHOUSE_LOCATION, settings.warehouseLocation());
        final HadoopCatalog catalog = new HadoopCatalog();
        catalog.setConf(new Configuration());
        catalog.initialize("data-warehouse", properties);
        return new IcebergCatalog(settings.backendId(), catalog);
    }
}
