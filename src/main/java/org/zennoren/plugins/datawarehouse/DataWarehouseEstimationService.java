/*
 * Estimates how many rows, bytes and files a restore would touch for a set of streams and a
 * filter. Each stream is resolved to its catalog entry. When the entry has an Iceberg table and a
 * catalog is active, a reader built for that catalog computes the estimate for the filter's
 * Iceberg expression; otherwise a zero estimate is returned. The per-stream results are summed
 * into one overview that carries the filter's time range.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimate;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseEstimationService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseEstimationService.class);

    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseReader.Factory readerFactory;

    @Inject
    public DataWarehouseEstimationService(final DataWarehouseRuntimeService runtimeService,
                                          final DataWarehouseCatalogService catalogService,
                                          final DataWarehouseReader.Factory readerFactory) {
        this.runtimeService = runtimeService;
        this.catalogService = catalogService;
        this.readerFactory = readerFactory;
    }

    /**
     * Streams are processed one at a time, and AtomicLong serves as a counter the lambda may
     * update. Example: estimates of 100 rows in 2 files and of 0 rows give totals of 100 rows and
     * 2 files. An empty set gives an empty map and zero totals, and any failing stream aborts the
     * whole call.
     */
    public SizeEstimatesOverview estimateSize(Set<String> streamIds, DataWarehouseFilter dataWarehouseFilter) {
        Map<String, SizeEstimate> idToSizeEstimate = new HashMap<>();
        AtomicLong totalRowCount = new AtomicLong(0L);
        AtomicLong totalSizeBytes = new AtomicLong(0L);
        AtomicLong totalFilesCount = new AtomicLong(0L);
        streamIds.forEach(id -> {
            SizeEstimate estimatedSize = estimateSize(id, dataWarehouseFilter);
            totalRowCount.addAndGet(estimatedSize.rowCount());
            totalSizeBytes.addAndGet(estimatedSize.sizeBytes());
            totalFilesCount.addAndGet(estimatedSize.filesCount());
            idToSizeEstimate.put(id, estimatedSize);
        });
        return new SizeEstimatesOverview(dataWarehouseFilter.from(), dataWarehouseFilter.to(), idToSizeEstimate, totalRowCount.get(), totalSizeBytes.get(), totalFilesCount.get());
    }

    @VisibleForTesting
    SizeEstimate estimateSize(String streamId, DataWarehouseFilter dataWarehouseFilter) {
        // An unknown stream id throws IllegalArgumentException; this lookup sits outside the try
        // below, so it is not wrapped in a RuntimeException.
        final CatalogEntry catalogEntry = catalogService.findByStreamId(streamId).orElseThrow(() ->
                new IllegalArgumentException(StringUtils.f("Could not find archive with id %s", streamId)));
        final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
        // A catalog entry with no table yet has nothing to read, so zeros are returned with a null
        // identifier.
        if (tableIdentifier == null) {
            return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), null, 0, 0, 0);
        }

        try {
            // Without an active catalog the estimate is zero, but it keeps the table identifier.
            final Optional<IcebergCatalog> optionalActiveCatalog = runtimeService.activeCatalog();
            if (optionalActiveCatalog.isEmpty()) {
                LOG.warn("No active Data Warehouse catalog");
                return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), tableIdentifier, 0, 0, 0);
            }

            final IcebergCatalog catalog = optionalActiveCatalog.get();
            // A new reader is created for every stream estimated.
            final DataWarehouseReader dataWarehouseReader = readerFactory.create(catalog);
            return dataWarehouseReader.estimateTimeRange(catalogEntry.lastKnownStreamTitle(), tableIdentifier, dataWarehouseFilter.icebergFilter());
        } catch (Exception e) {
            // Any failure from the catalog lookup or the reader is logged with the filter's range
            // and the table, then rethrown wrapped in an unchecked exception.
            LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"", dataWarehouseFilter.from(), dataWarehouseFilter.to(), tableIdentifier, e);
            throw new RuntimeException(e);
        }
    }
}
