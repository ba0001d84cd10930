// Stand-in for the host scheduler's lock of a running trigger, with the job's progress in percent.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public record JobTriggerLock(@JsonProperty("owner") @Nullable String owner,
                             @JsonProperty("last_lock_time") @Nullable DateTime lastLockTime,
                             @JsonProperty("progress") int progress) {
    public static JobTriggerLock empty() {
        return new JobTriggerLock(null, null, 0);
    }
}
