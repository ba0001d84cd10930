/*
 * Manages data warehouse backend definitions stored in a MongoDB collection, and the cluster-wide
 * choice of which one is active. The active choice lives in the DataWarehouseConfig held by the
 * cluster config service. writeConfig checks that the previous backend holds no archived data
 * before switching, tests access to the new one, stores the config and then posts an update event
 * on the cluster event bus. saveBackend repeats the access test and the event only for the backend
 * that is currently active, and deleteBackend refuses while data exists. Whether a backend holds
 * data is decided from catalog entries by getArchivesByBackend.
 */
package org.zennoren.plugins.datawarehouse;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.shared.utilities.StringUtils.f;

public class DataWarehouseDBBackendService implements DataWarehouseBackendService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseDBBackendService.class);

    private final MongoCollection<DataWarehouseBackendConfig> collection;
    private final ClusterEventBus clusterEventBus;
    private final ClusterConfigService clusterConfigService;

    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseDBBackendService(final MongoCollections mongoCollections,
                                         final ClusterEventBus clusterEventBus,
                                         final ClusterConfigService clusterConfigService,
                                         BackendAccessValidatorFactory backendAccessValidatorFactory,
                                         DataWarehouseCatalogService catalogService) {
        this.collection = mongoCollections.collection("data_warehouse_backends", DataWarehouseBackendConfig.class);
        this.clusterEventBus = clusterEventBus;
        this.clusterConfigService = clusterConfigService;
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.catalogService = catalogService;

        // The unique index on title makes any insert or replace that reuses another backend's
        // title fail in MongoDB, and it lets findBackendByTitle expect at most one match. Creating
        // an index that already exists with the same options changes nothing, so this runs on
        // every construction without effect.
        collection.createIndex(Indexes.ascending("title"), new IndexOptions().unique(true));
    }

    @Override
    public DataWarehouseConfig getConfig() {
        // When no config is stored, this returns a config with a null backend and all defaults, so
        // isEnabled reports false.
        return clusterConfigService.getOrDefault(DataWarehouseConfig.class, new DataWarehouseConfig(null));
    }

    @Override
    public boolean isEnabled() {
        return isEnabled(getConfig());
    }

    @Override
    public boolean isEnabled(DataWarehouseConfig config) {
        // Enabled only when a backend id is set and its document exists. A missing document logs a
        // warning and maps to null, which Optional.map turns into empty, so orElse yields false,
        // the same as for a null id.
        return Optional.ofNullable(config.activeBackend())
                .map(backendId -> {
                    if (!getBackend(backendId).isPresent()) {
                        LOG.warn("Configured active backend <{}> doesn't exist", backendId);
                        return null;
                    }

                    return true;
                })
                .orElse(false);
    }

    @Override
    public DataWarehouseConfig writeConfig(@NotNull DataWarehouseConfig config) {
        // Rejects null with a NullPointerException before the stored config is read.
        Objects.requireNonNull(config, "config cannot be null");

        final DataWarehouseConfig oldConfig = getConfig();
        // Record equality compares every component, so a change to any tuning value, not only the
        // backend, gets past this point; an identical config returns without a write or an event.
        if (config.equals(oldConfig)) {
            LOG.debug("Config didn't change: {}", config);
            return config;
        }

        // prevent switching of data warehouse backend while it has still data
        // Doesn't matter if it is enabled or not, if it has data, we should not switch
        if (StringUtils.isNotBlank(oldConfig.activeBackend()) && !oldConfig.activeBackend().equals(config.activeBackend())) {
            // Runs only when a backend was active and the new config names a different one, null
            // or blank included. Example: old backend a still has an entry with recordCount 10 for
            // stream Web, and the new config names b, so the switch is refused and the message
            // names Web. Titles are gathered in a set, so streams that share a title appear once.
            Set<String> streamsWithData = getArchivesByBackend(oldConfig.activeBackend())
                    .stream()
                    .map(CatalogEntry::lastKnownStreamTitle).collect(Collectors.toSet());

            if (!streamsWithData.isEmpty()) {
                throw new IllegalStateException(f("Not able to switch active backend. Please disable data warehouse and delete the complete archive for streams: %s", streamsWithData));
            }
        }

        DataWarehouseBackendUpdateEvent updateEvent;
        // A non-blank backend must exist and pass an access test before anything is stored; a
        // blank or null one disables the warehouse and posts the disabled event.
        if (StringUtils.isNotBlank(config.activeBackend())) {
            Optional<DataWarehouseBackendConfig> optionalBackend = getBackend(config.activeBackend());
            if (optionalBackend.isEmpty()) {
                throw new IllegalArgumentException("The backend cannot be found: " + config.activeBackend());
            }

            DataWarehouseBackendSettingsDTO backendSettingsDTO = optionalBackend.get().settings();
            // An access failure surfaces here as IllegalArgumentException, leaving the stored
            // config and the event bus untouched.
            validateBackendAccess(backendSettingsDTO);
            updateEvent = optionalBackend.map(DataWarehouseBackendUpdateEvent::forBackend).get();
        } else {
            updateEvent = DataWarehouseBackendUpdateEvent.disabled();
        }

        // The config is stored only after every check has passed, and the event is posted after
        // the write, so a failing write posts no event.
        clusterConfigService.write(config);
        clusterEventBus.post(updateEvent);

        return config;
    }

    /**
     * Turns the validator's BackendAccessException into an IllegalArgumentException that carries
     * only its message, which is what callers of writeConfig and saveBackend see when the access
     * test fails.
     */
    private void validateBackendAccess(DataWarehouseBackendSettingsDTO backendSettingsDTO) throws IllegalArgumentException {
        try {
            backendAccessValidatorFactory.create(backendSettingsDTO).testAccess();
        } catch (BackendAccessException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public List<DataWarehouseBackendConfig> allBackends() {
        // try-with-resources closes the cursor-backed stream once toList has read every document
        // into memory.
        try (Stream<DataWarehouseBackendConfig> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    @Override
    public DataWarehouseBackendConfig saveBackend(DataWarehouseBackendConfig newConfig) {
        // A non-null id means the document with that id is replaced and newConfig is returned as
        // given; a null id falls through to the insert below.
        if (Objects.nonNull(newConfig.id())) {
            // Only the active backend is re-tested before the replace, so its invalid settings are
            // rejected before they reach MongoDB, and only its change is broadcast; other backends
            // are stored without any access test.
            if (newConfig.id().equals(getConfig().activeBackend())) {
                validateBackendAccess(newConfig.settings());
                collection.replaceOne(idEq(newConfig.id()), newConfig);
                clusterEventBus.post(DataWarehouseBackendUpdateEvent.forBackend(newConfig));
            } else {
                collection.replaceOne(idEq(newConfig.id()), newConfig);
            }
            return newConfig;
        }

        // On insert, the returned copy carries the generated id from the insert result, while the
        // object passed in keeps its null id; a title already in use fails on the unique index.
        InsertOneResult insertOneResult = collection.insertOne(newConfig);
        return newConfig.toBuilder().id(MongoUtils.insertedIdAsString(insertOneResult)).build();
    }

    @Override
    public Optional<DataWarehouseBackendConfig> getBackend(String backendId) {
        // Empty when no document has that id.
        return Optional.ofNullable(collection.find(idEq(backendId)).first());
    }

    @Override
    public Optional<DataWarehouseBackendConfig> findBackendByTitle(String title) {
        return Optional.ofNullable(collection.find(Filters.eq("title", title)).first());
    }

    @Override
    public Optional<DataWarehouseBackendConfig> deleteBackend(String backendId) {
        // prevent deleting if some data exists in the backend
        Set<String> streamsWithData = getArchivesByBackend(backendId)
                .stream()
                .map(CatalogEntry::lastKnownStreamTitle).collect(Collectors.toSet());
        // This is the same data check used for a backend switch: any catalog entry of this backend
        // with a table or with records blocks deletion with IllegalStateException.
        if (!streamsWithData.isEmpty()) {
            throw new IllegalStateException(f("Not able to delete backend. Please disable data warehouse and delete the complete archive for streams: %s", streamsWithData));
        }

        // findOneAndDelete returns the removed document, or null when none matched, which becomes
        // an empty Optional.
        return Optional.ofNullable(collection.findOneAndDelete(idEq(backendId)));
    }

    /**
     * An entry counts as holding data when it has an Iceberg table identifier or a record count
     * above zero; an entry with neither, such as a null count and no table, is ignored.
     * try-with-resources closes the catalog stream after collecting.
     */
    private Set<CatalogEntry> getArchivesByBackend(String backendId) {
        try (Stream<CatalogEntry> catalogEntryStream = catalogService.findByBackendId(backendId)) {
            return catalogEntryStream
                    .filter(catalogEntry -> {
                    final Long recordCount = catalogEntry.recordCount();
                    return catalogEntry.icebergTableIdentifier() != null ||
                            (recordCount != null && recordCount > 0);
                    }).collect(Collectors.toSet());
        }
    }
}
