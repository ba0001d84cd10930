package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Storage settings of a backend, typed by "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = FSBackendSettingsDTO.class, name = FSBackendSettingsDTO.TYPE_NAME)})
public abstract class DataWarehouseBackendSettingsDTO {
    public abstract String type();

    public abstract String outputPath();

    /**
     * Catalog properties the storage needs beyond the warehouse location.
     */
    public abstract Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir);

    public abstract String warehouseLocation();
}
