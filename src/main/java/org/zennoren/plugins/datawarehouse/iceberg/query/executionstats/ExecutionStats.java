/*
 * Collects counters for one Iceberg preview query. The number of files that match the filter is
 * fixed at construction. Opened files, their total byte size and records filtered in memory grow
 * through calls made during the scan. withDurationFromStartUntilNow stamps a readable elapsed time
 * and returns the same instance for chaining. Jackson serializes the private fields directly,
 * while getSummary renders a one-line text that is kept out of JSON.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.executionstats;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

import org.apache.iceberg.FileScanTask;
import org.threeten.extra.AmountFormats;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExecutionStats {

    @JsonProperty
    private long filesMatchingFilterExpression = 0L;
    @JsonProperty
    private long openedFiles = 0L;
    @JsonProperty
    private long sizeOfOpenedFiles = 0L;
    @JsonProperty
    private long recordsFilteredInMemory = 0L;
    /**
     * Stays empty until withDurationFromStartUntilNow is called.
     */
    @JsonProperty
    private String duration  = "";

    public ExecutionStats(long filesMatchingFilterExpression) {
        this.filesMatchingFilterExpression = filesMatchingFilterExpression;
    }

    public void newFileOpened(FileScanTask fileScanTask) {
        openedFiles++;
        sizeOfOpenedFiles += fileScanTask.sizeBytes();
    }

    public void newRecordFiltered() {
        recordsFilteredInMemory++;
    }

    public ExecutionStats withDurationFromStartUntilNow(LocalDateTime start) {
        // Measures from start to the current UTC wall-clock time, so start is expected in UTC. The
        // result is worded using the JVM default locale.
        duration = AmountFormats.wordBased(Duration.between(start, LocalDateTime.now(ZoneId.of("UTC"))), Locale.getDefault());
        return this;
    }

    @JsonIgnore
    public String getSummary() {
        // Size is shown in decimal megabytes by integer division, so 2_500_000 bytes prints as 2
        // MB and anything under 1_000_000 prints as 0.
        return "Data Warehouse preview statistics: %d files matched timerange expression, %d of them were open, with total size of around %d MB. %d records had to be filtered in-memory.".formatted(
                filesMatchingFilterExpression,
                openedFiles,
                sizeOfOpenedFiles / 1_000_000,
                recordsFilteredInMemory
        );
    }
}
