/*
 * Removes archived data table by table, reporting a percentage after each one. A full delete drops
 * each table with its files. Otherwise, the data files that may hold rows in the range are
 * rewritten without those rows and swapped in by one overwrite commit per table. Missing tables
 * are skipped but still count toward progress.
 */
package org.zennoren.plugins.datawarehouse.archive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.OverwriteFiles;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;

/**
 * Deletes rows of a time range from tables, or drops the tables on a full delete.
 */
public class DataWarehouseDeletionOperation {
    /**
     * The range holds from and not to. The data files with rows in it are replaced by files of
     * their other rows.
     */
    public void deleteArchive(IcebergCatalog catalog,
                              List<TableIdentifier> tableIdentifiers,
                              Instant from,
                              Instant to,
                              boolean fullDelete,
                              Consumer<Integer> progressCallback) {
        // Counts processed tables, skipped ones included, so progress still reaches 100.
        int deleted = 0;
        for (TableIdentifier tableIdentifier : tableIdentifiers) {
            if (fullDelete) {
                // purge true also removes the table's data and metadata files. The range is not
                // used.
                catalog.catalog().dropTable(tableIdentifier, true);
            } else if (catalog.tableExists(tableIdentifier)) {
                try {
                    // An IOException stops the loop. Tables already handled keep their committed
                    // changes, and later ones are left untouched.
                    deleteRange(catalog.loadTable(tableIdentifier), new TimeRangeFilterExpression(from, to, IcebergFilter.InclusionType.FROM).toExpression());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Integer percent. Example: three tables report 33, 66 and 100. An empty list never
            // enters the loop, so there is no callback and no division by zero.
            progressCallback.accept(++deleted * 100 / tableIdentifiers.size());
        }
    }

    private void deleteRange(Table table, Expression range) throws IOException {
        final List<DataFile> files = new ArrayList<>();
        // The scan filter uses file statistics, so it lists every file that may hold rows in the
        // range, possibly some that hold none.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(range).planFiles()) {
            tasks.forEach(task -> files.add(task.file()));
        }
        // Nothing in range means no commit and no new snapshot.
        if (files.isEmpty()) {
            return;
        }
        // The evaluator tests each row exactly. The wrapper converts row values to the internal
        // forms, such as timestamps as microseconds, that the evaluator compares.
        final Evaluator inRange = new Evaluator(table.schema().asStruct(), range);
        final InternalRecordWrapper recordWrapper = new InternalRecordWrapper(table.schema().asStruct());
        // Only rows outside the range are written again, into files of the table's target size.
        final List<DataFile> kept = IcebergWriterFactory.rewriteRows(table, files, row -> !inRange.eval(recordWrapper.wrap(row)),
                IcebergWriterFactory.targetFileSize(table));
        // One commit removes all listed files and adds the kept ones together. When every row was
        // in range, kept is empty and the files are simply removed.
        final OverwriteFiles overwrite = table.newOverwrite();
        files.forEach(overwrite::deleteFile);
        kept.forEach(overwrite::addFile);
        overwrite.commit();
    }
}
