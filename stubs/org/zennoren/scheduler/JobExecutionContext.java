// Stand-in for the host scheduler's context of a job run: the trigger, its progress and its cancellation.
package org.zennoren.scheduler;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final DBJobTriggerService triggerService;

    public JobExecutionContext(JobTriggerDto trigger, DBJobTriggerService triggerService) {
        this.trigger = trigger;
        this.triggerService = triggerService;
    }

    public JobTriggerDto trigger() {
        return trigger;
    }

    public void updateProgress(int progress) {
        triggerService.get(trigger.id()).ifPresent(current -> triggerService.update(current.toBuilder()
                .lock(new JobTriggerLock(current.lock().owner(), current.lock().lastLockTime(), progress)).build()));
    }

    public boolean isCancelled() {
        return triggerService.get(trigger.id()).map(JobTriggerDto::isCancelled).orElse(true);
    }

    public JobTriggerUpdates jobTriggerUpdates() {
        return new JobTriggerUpdates();
    }

    public static class JobTriggerUpdates {
        public JobTriggerUpdate retryIn(long duration, TimeUnit unit) {
            return JobTriggerUpdate.withNextTime(DateTime.now(DateTimeZone.UTC).plus(unit.toMillis(duration)));
        }
    }
}
