// Stand-in for the host scheduler's result of a job run: the trigger's next time, data and status.
package org.zennoren.scheduler;

import java.util.Optional;

import org.joda.time.DateTime;

public record JobTriggerUpdate(Optional<DateTime> nextTime, Optional<JobTriggerData> data, Optional<JobTriggerStatus> status) {
    public static JobTriggerUpdate withoutNextTime() {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withNextTime(DateTime nextTime) {
        return new JobTriggerUpdate(Optional.of(nextTime), Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withStatusAndNoNextTime(JobTriggerStatus status) {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.of(status));
    }

    public static JobTriggerUpdate withError(JobTriggerDto trigger) {
        return withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }
}
