// Stand-in for the host's job scheduler: runs due triggers through the registered job factories and stores each result.
package org.zennoren.scheduler;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;

@Singleton
public class JobSchedulerService extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(JobSchedulerService.class);

    private final DBJobTriggerService triggerService;
    private final DBJobDefinitionService definitionService;
    @SuppressWarnings("rawtypes")
    private final Map<String, Job.Factory> factories;
    private final NodeId nodeId;
    private final ExecutorService workers = Executors.newFixedThreadPool(4,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("job-worker-%d").build());

    @Inject
    @SuppressWarnings("rawtypes")
    public JobSchedulerService(DBJobTriggerService triggerService, DBJobDefinitionService definitionService,
                               Map<String, Job.Factory> factories, NodeId nodeId) {
        this.triggerService = triggerService;
        this.definitionService = definitionService;
        this.factories = factories;
        this.nodeId = nodeId;
    }

    /**
     * Hands every due trigger of a known job type to a worker, after marking it running and locked by this node.
     */
    @Override
    protected void runOneIteration() {
        try {
            final DateTime now = DateTime.now(DateTimeZone.UTC);
            for (JobTriggerDto trigger : triggerService.findByQuery(Filters.eq("status", JobTriggerStatus.RUNNABLE.name()))) {
                if (!trigger.isCancelled() && !trigger.nextTime().isAfter(now) && factories.containsKey(trigger.jobDefinitionType())) {
                    final JobTriggerDto running = trigger.toBuilder().status(JobTriggerStatus.RUNNING).triggeredAt(now)
                            .lock(new JobTriggerLock(nodeId.getNodeId(), now, trigger.lock().progress())).build();
                    if (triggerService.updateIfRunnable(running)) {
                        workers.execute(() -> execute(running));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Couldn't look for due triggers", e);
        }
    }

    private void execute(JobTriggerDto trigger) {
        JobTriggerUpdate update;
        try {
            final JobDefinitionDto definition = definitionService.get(trigger.jobDefinitionId())
                    .orElseThrow(() -> new IllegalStateException("No job definition <" + trigger.jobDefinitionId() + ">"));
            update = factories.get(trigger.jobDefinitionType()).create(definition).execute(new JobExecutionContext(trigger, triggerService));
        } catch (JobExecutionException e) {
            LOG.error("Job of trigger <{}> failed", trigger.id(), e);
            update = e.getUpdate();
        } catch (Exception e) {
            LOG.error("Job of trigger <{}> failed", trigger.id(), e);
            update = JobTriggerUpdate.withError(trigger);
        }
        // Read again: the job's progress and a cancellation arrived while it ran; a deleted trigger stays deleted.
        final JobTriggerDto current = triggerService.get(trigger.id()).orElse(null);
        if (current == null) {
            return;
        }
        final JobTriggerDto.Builder result = current.toBuilder().lock(new JobTriggerLock(null, null, current.lock().progress()));
        update.data().ifPresent(result::data);
        if (update.status().isPresent()) {
            result.status(update.status().get());
        } else if (update.nextTime().isPresent()) {
            // a retry, or a next time of the job's own
            result.status(JobTriggerStatus.RUNNABLE).nextTime(update.nextTime().get());
        } else if (current.isCancelled()) {
            result.status(JobTriggerStatus.CANCELLED);
        } else if (current.schedule() instanceof IntervalJobSchedule interval) {
            result.status(JobTriggerStatus.RUNNABLE).nextTime(DateTime.now(DateTimeZone.UTC).plus(interval.unit().toMillis(interval.interval())));
        } else {
            result.status(JobTriggerStatus.COMPLETE);
        }
        triggerService.update(result.build());
    }

    @Override
    protected void shutDown() {
        workers.shutdownNow();
    }

    @Override
    protected Scheduler scheduler() {
        return Scheduler.newFixedDelaySchedule(1, 1, TimeUnit.SECONDS);
    }
}
