/*
 * Supplies orderings for a preview scan: files by their first partition value, read as an integer
 * hour, and rows by timestamp then id.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import java.time.OffsetDateTime;
import java.util.Comparator;

import org.apache.iceberg.FileScanTask;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseRow;

public class FileScanTaskUtils {

    private int getHour(FileScanTask fileScanTask) {
        // Requires partition field 0 to hold an Integer.
        return fileScanTask.partition().get(0, Integer.class);
    }

    public Comparator<FileScanTask> getFileScanTaskComparator() {
        return Comparator.comparing(this::getHour);
    }


    public Comparator<DataWarehouseRow> getRowComparator() {
        // Needs timestamp as an OffsetDateTime and id as a String; a null key makes the comparison
        // throw.
        return Comparator.<DataWarehouseRow, OffsetDateTime>comparing(r -> (OffsetDateTime) r.dataWarehouseMessage().get("timestamp"))
                .thenComparing(r -> (String) r.dataWarehouseMessage().get("id"));
    }
}
