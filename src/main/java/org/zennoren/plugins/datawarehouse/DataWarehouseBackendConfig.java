/*
 * AutoValue value class for a stored backend, built only through its builder. Jackson also
 * deserializes it through the builder, using create as the creator and then the annotated setters.
 * MongoJack maps id to the document key. toBuilder gives a builder preset with an existing
 * config's values, so a changed copy can be built without touching the original.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored backend: a unique title and the settings of its storage.
 */
@AutoValue
@JsonDeserialize(builder = DataWarehouseBackendConfig.Builder.class)
public abstract class DataWarehouseBackendConfig {
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("settings")
    public abstract DataWarehouseBackendSettingsDTO settings();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_DataWarehouseBackendConfig.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty("title")
        public abstract Builder title(String title);

        @JsonProperty("description")
        public abstract Builder description(@Nullable String description);

        @JsonProperty("settings")
        public abstract Builder settings(DataWarehouseBackendSettingsDTO settings);

        /**
         * The AutoValue-generated build throws IllegalStateException when title or settings was
         * never set. Only id and description may stay unset.
         */
        public abstract DataWarehouseBackendConfig build();
    }
}
