/*
 * Guava scheduled service, made by an assisted factory for one catalog and its reader. startUp
 * first places every enabled stream's archive in that catalog's backend. After that, each run
 * loads the backend's catalog entries. For each stream that has a table, it sums record counts and
 * takes the smallest and largest timestamp bounds from the data-file metadata, without reading
 * rows. It writes these numbers back through updateTableStats. A failed run is logged, and the
 * next run still follows.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the catalog entries of the active backend in step with its tables: table identifier,
 * record count and the oldest and newest timestamp. Started and stopped by the runtime service
 * with each catalog.
 */
public class DataWarehouseCatalogRefreshService extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseCatalogRefreshService.class);
    /**
     * The delay is counted from the end of one run to the start of the next, because the schedule
     * below is fixed-delay.
     */
    private static final long REFRESH_INTERVAL_SECONDS = 5;

    private final IcebergCatalog catalog;
    private final DataWarehouseReader reader;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseConfigurationService configurationService;

    @Inject
    public DataWarehouseCatalogRefreshService(@Assisted IcebergCatalog catalog, @Assisted DataWarehouseReader reader,
                                              DataWarehouseCatalogService catalogService,
                                              DataWarehouseConfigurationService configurationService) {
        this.catalog = catalog;
        this.reader = reader;
        this.catalogService = catalogService;
        this.configurationService = configurationService;
    }

    /**
     * Runs with each start of a catalog, that is with each change of the active backend: every enabled
     * stream's archive is put in this backend, created when the stream has none, moved when it sits
     * empty in another backend.
     */
    @Override
    protected void startUp() {
        // Guava runs startUp before the first iteration. If it throws, the service fails and no
        // refresh is ever scheduled.
        configurationService.getEnabledStreamIds().forEach(streamId -> configurationService.placeArchive(streamId, catalog.backendId()));
    }

    @Override
    protected void runOneIteration() {
        // The catch is needed because in AbstractScheduledService an exception escaping
        // runOneIteration fails the service and cancels all further runs.
        try {
            refresh();
        } catch (Exception e) {
            LOG.warn("Couldn't refresh the Data Warehouse catalog", e);
        }
    }

    @Override
    protected Scheduler scheduler() {
        // An initial delay of 0 makes the first refresh start as soon as startUp returns.
        return Scheduler.newFixedDelaySchedule(0, REFRESH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Entries without a table (nothing written yet) are left as they are.
     */
    private void refresh() throws IOException {
        final List<CatalogEntry> entries;
        // Materializing the list closes the Mongo cursor before any table work starts, as the
        // catalog service requires for the streams it returns.
        try (Stream<CatalogEntry> stream = catalogService.findByBackendId(catalog.backendId())) {
            entries = stream.toList();
        }
        for (CatalogEntry entry : entries) {
            // The identifier is derived from the stream id rather than read from the entry,
            // because the entry's own identifier stays null until this loop has written it.
            final TableIdentifier tableIdentifier = IcebergCatalog.streamsTableIdentifier(entry.streamId());
            if (!reader.hasTable(tableIdentifier)) {
                continue;
            }
            final Table table = catalog.loadTable(tableIdentifier);
            final int timestampFieldId = table.schema().findField("timestamp").fieldId();
            long records = 0;
            Long min = null, max = null;
            // includeColumnStats keeps each file's lower and upper bounds in the planned tasks.
            // Without it, the bounds maps would lack the timestamp column.
            try (CloseableIterable<FileScanTask> tasks = table.newScan().includeColumnStats().planFiles()) {
                for (FileScanTask task : tasks) {
                    records += task.file().recordCount();
                    // Bounds of a timestamp-with-zone column are stored as microseconds since the
                    // epoch. A missing bound buffer converts to null.
                    final Long lower = Conversions.fromByteBuffer(Types.TimestampType.withZone(), task.file().lowerBounds().get(timestampFieldId));
                    final Long upper = Conversions.fromByteBuffer(Types.TimestampType.withZone(), task.file().upperBounds().get(timestampFieldId));
                    // A null running value takes whatever the file offers, and otherwise only a
                    // smaller lower or larger upper replaces it. Example: file lower bounds 100
                    // and then 50 give min 50. Lower bounds null and then 70 give min 70.
                    min = min == null || (lower != null && lower < min) ? lower : min;
                    max = max == null || (upper != null && upper > max) ? upper : max;
                }
            }
            // A table with no data files writes a count of 0 with both timestamps null.
            catalogService.updateTableStats(entry.streamId(), tableIdentifier, records, toInstant(min), toInstant(max));
        }
    }

    private static Instant toInstant(Long micros) {
        // Example: 1,500,000 microseconds gives 1970-01-01T00:00:01.500Z.
        return micros == null ? null : Instant.EPOCH.plus(micros, ChronoUnit.MICROS);
    }

    /**
     * Assisted factory: the caller supplies catalog and reader, and the injector supplies the two
     * services.
     */
    public interface Factory {
        DataWarehouseCatalogRefreshService create(IcebergCatalog catalog, DataWarehouseReader reader);
    }
}
