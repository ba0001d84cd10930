// Stand-in for the host scheduler's error of a job run, with the update for its trigger.
package org.zennoren.scheduler;

public class JobExecutionException extends Exception {
    private final JobTriggerUpdate update;

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update) {
        this(message, trigger, update, null);
    }

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update, Throwable cause) {
        super(message, cause);
        this.update = update;
    }

    public JobTriggerUpdate getUpdate() {
        return update;
    }
}
