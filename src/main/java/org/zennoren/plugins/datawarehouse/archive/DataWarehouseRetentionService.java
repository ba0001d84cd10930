/*
 * Deletes archived data warehouse data that is older than its retention period. runRetention stops
 * early when no Iceberg catalog is active, when the backend config is not enabled, or when neither
 * a global nor a per-stream retention exists. Otherwise it walks the catalog entries of the active
 * backend and picks a retention for each entry. delete turns that retention into an hour-aligned
 * time range, hands it to the deletion operation, and then sends a success audit event. The
 * service keeps no mutable state between calls.
 */
package org.zennoren.plugins.datawarehouse.archive;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseRetentionService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetentionService.class);

    private final DataWarehouseBackendService backendService;
    private final DataWarehouseConfigurationService dataWarehouseConfigurationService;
    private final DataWarehouseCatalogService dataWarehouseCatalogService;
    private final DataWarehouseDeletionOperation dataWarehouseDeletionOperation;
    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;

    @Inject
    public DataWarehouseRetentionService(
            final DataWarehouseBackendService backendService,
            final DataWarehouseConfigurationService configurationService,
            final DataWarehouseCatalogService dataWarehouseCatalogService,
            final DataWarehouseDeletionOperation dataWarehouseDeletionOperation,
            final DataWarehouseRuntimeService dataWarehouseRuntimeService,
            final AuditEventSender auditEventSender,
            final NodeId nodeId) {
        this.backendService = backendService;
        this.dataWarehouseConfigurationService = configurationService;
        this.dataWarehouseCatalogService = dataWarehouseCatalogService;
        this.dataWarehouseDeletionOperation = dataWarehouseDeletionOperation;
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
    }

    public void runRetention() {
        final Optional<IcebergCatalog> optionalIcebergCatalog = dataWarehouseRuntimeService.activeCatalog();

        if (optionalIcebergCatalog.isEmpty()) {
            LOG.debug("No catalog activated, skipping retention");
            return;
        }

        final DataWarehouseConfig dataWarehouseConfig = this.backendService.getConfig();

        if (!backendService.isEnabled(dataWarehouseConfig)) {
            LOG.debug("No data warehouse configuration activated, skipping retention");
            return;
        }

        final IcebergCatalog catalog = optionalIcebergCatalog.get();

        // retentionTime() may return null, so it is wrapped in an Optional and treated as "no
        // global retention" rather than dereferenced.
        final Optional<Duration> globalRetentionConfig = Optional.ofNullable(dataWarehouseConfig.retentionTime());
        final Map<String, Duration> retentionByStream = this.dataWarehouseConfigurationService.getRetentionPeriodsByStreamId();
        // Retention is skipped only when both sources are empty; a per-stream map alone is enough
        // to proceed.
        if (globalRetentionConfig.isEmpty() && retentionByStream.isEmpty()) {
            LOG.debug("Skipping data warehouse retention because no global or stream retention dataWarehouseConfig was found");
            return;
        }

        final String activeBackend = dataWarehouseConfig.activeBackend();
        // The try-with-resources closes the entry stream when iteration finishes, even if a delete
        // call throws partway through.
        try (final Stream<CatalogEntry> catalogEntryStream = this.dataWarehouseCatalogService.findByBackendId(activeBackend)) {
            // delete needs both the table identifier and the oldest timestamp, so entries missing
            // either are never considered for deletion.
            catalogEntryStream.filter(catalogEntry -> catalogEntry.icebergTableIdentifier() != null && catalogEntry.minTimestamp() != null)
                    .forEach(catalogEntry -> {
                        // A per-stream value wins even when it is zero. That zero reaches delete
                        // and disables deletion for the stream instead of falling back to the
                        // global retention.
                        final Optional<Duration> streamRetentionConfig = Optional.ofNullable(retentionByStream.get(catalogEntry.streamId()));

                        streamRetentionConfig.ifPresentOrElse(
                                // stream based retention available, using this over global retention
                                streamBasedDuration -> delete(catalog, catalogEntry, streamBasedDuration,
                                        catalogEntry.minTimestamp()),
                                // no stream based retention info found, falling back to potentially global retention
                                () -> globalRetentionConfig.ifPresent(duration -> delete(catalog, catalogEntry, duration,
                                        catalogEntry.minTimestamp())));
                    });
        }
    }

    private void delete(
            final IcebergCatalog icebergCatalog,
            final CatalogEntry catalogEntry,
            final Duration retentionDuration,
            final Instant oldestEntry) {

        // The check is done on whole seconds, so a sub-second duration such as 500 ms gives
        // toSeconds() == 0 and is also treated as disabled.
        if (retentionDuration.toSeconds() == 0) {
            LOG.debug("Data warehouse retention disabled for stream id: {}", catalogEntry.streamId());
            return;
        }

        // The boundary is now minus the retention, passed through the same
        // ArchiveUtils.toExactHour step that is later applied to the oldest entry. Both ends of
        // the deleted range therefore use the same hour alignment.
        final Instant boundaryRoundedDown = ArchiveUtils.toExactHour(Instant.now().minus(retentionDuration));

        // The comparison is strict: an oldest entry exactly equal to the boundary means nothing is
        // deleted for this entry.
        final boolean hasEntriesForRetention = oldestEntry.isBefore(boundaryRoundedDown);

        if (hasEntriesForRetention) {
            final Instant oldestEntryByExactHour = ArchiveUtils.toExactHour(oldestEntry);
            LOG.debug("Starting retention for archive: {} deleting data up to boundaryRoundedDown: {}",
                    catalogEntry.streamId(), boundaryRoundedDown);

            // Only this entry's table is passed, as a one-element list. Progress reports from the
            // operation are discarded by the empty consumer.
            this.dataWarehouseDeletionOperation
                    .deleteArchive(icebergCatalog, List.of(catalogEntry.icebergTableIdentifier()),
                            oldestEntryByExactHour, boundaryRoundedDown, false, p -> {
                            });

            // The audit "from" value is the unaligned oldestEntry, while the deletion used the
            // hour-aligned value. Map.of throws NullPointerException for a null value, so a null
            // stream title fails here after the deletion has already run.
            auditEventSender.success(AuditActor.system(nodeId), DataWarehouseAuditEventTypes.DATA_WAREHOUSE_ARCHIVE_DELETE,
                    Map.of("archive", catalogEntry.lastKnownStreamTitle(),
                            "from", oldestEntry,
                            "to", boundaryRoundedDown));
        }
    }
}
