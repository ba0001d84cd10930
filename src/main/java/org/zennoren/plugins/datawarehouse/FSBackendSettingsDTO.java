/*
 * Immutable settings for the file-system storage backend, built through an AutoValue builder that
 * Jackson also uses for deserialization. The builder starts with a usage threshold of 70, and
 * build() always stamps the type fs-1. The warehouse location is the output path made absolute,
 * and no extra Iceberg properties are returned.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.nio.file.Path;
import java.util.Map;

import org.graylog2.security.encryption.EncryptedValueService;

@JsonAutoDetect
@JsonDeserialize(builder = FSBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class FSBackendSettingsDTO extends DataWarehouseBackendSettingsDTO {

    private final static String FIELD_OUTPUT_PATH = "output_path";
    private final static String FIELD_USAGE_THRESHOLD = "usage_threshold";

    private final static int DEFAULT_USAGE_THRESHOLD = 70;

    public final static String TYPE_NAME = "fs-1";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @Override
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_USAGE_THRESHOLD)
    public abstract int usageThreshold();

    /**
     * Returns an empty immutable map, and neither argument is read.
     */
    @Override
    public Map<String, String> toIcebergProperties(EncryptedValueService encryptedValueService, String dataDir) {
        return Map.of();
    }

    @Override
    public String warehouseLocation() {
        // A relative path is resolved against the process working directory; for example, data/wh
        // run from /opt/app gives /opt/app/data/wh.
        return Path.of(outputPath()).toAbsolutePath().toString();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract FSBackendSettingsDTO.Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String outputPath);

        @JsonProperty(FIELD_USAGE_THRESHOLD)
        public abstract Builder usageThreshold(int usageThreshold);

        public abstract FSBackendSettingsDTO autoBuild();

        public FSBackendSettingsDTO build() {
            // Overwrites any type set earlier, so JSON carrying another type still builds as fs-1.
            type(TYPE_NAME);
            return autoBuild();
        }

        /**
         * Jackson starts from here too, so JSON without usage_threshold keeps the default of 70.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_FSBackendSettingsDTO.Builder()
                    .usageThreshold(DEFAULT_USAGE_THRESHOLD);
        }
    }
}
