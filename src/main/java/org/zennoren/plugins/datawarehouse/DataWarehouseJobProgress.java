/*
 * Jackson-mapped record of one Data Warehouse job as listed with its progress. It carries the
 * job's kind, optional action, archive names, optional time range and stream, scheduler status, a
 * progress number and trigger times. The range uses java.time instants, while the trigger and next
 * times use Joda DateTime.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.scheduler.JobTriggerStatus;

/**
 * One Data Warehouse job as shown in the progress list.
 */
public record DataWarehouseJobProgress(@JsonProperty("id") String id,
                                       @JsonProperty("type") JobType type,
                                       @Nullable @JsonProperty("action") String action,
                                       @JsonProperty("archive_names") List<String> archiveNames,
                                       @Nullable @JsonProperty("from") Instant from,
                                       @Nullable @JsonProperty("to") Instant to,
                                       @JsonProperty("status") JobTriggerStatus status,
                                       @JsonProperty("progress") int progress,
                                       @JsonProperty("triggered_at") DateTime triggeredAt,
                                       @JsonProperty("next_time") DateTime nextTime,
                                       @JsonProperty("is_visible") boolean isVisible,
                                       @JsonProperty("is_cancelable") boolean isCancelable,
                                       @Nullable @JsonProperty("stream_id") String streamId) {
    /**
     * Serialized by Jackson as the constant name, for example "RESTORE".
     */
    public enum JobType {
        RESTORE, DELETE, OPTIMIZE
    }
}
