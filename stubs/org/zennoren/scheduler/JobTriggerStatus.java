// Stand-in for the host scheduler's states of a trigger.
package org.zennoren.scheduler;

public enum JobTriggerStatus {
    RUNNABLE, RUNNING, COMPLETE, PAUSED, ERROR, CANCELLED
}
