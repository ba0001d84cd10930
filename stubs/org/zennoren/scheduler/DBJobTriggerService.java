// Stand-in for the host scheduler's triggers, stored in MongoDB.
package org.zennoren.scheduler;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import static org.graylog2.database.utils.MongoUtils.idEq;

@Singleton
public class DBJobTriggerService {
    private final MongoCollection<JobTriggerDto> collection;

    @Inject
    public DBJobTriggerService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection("scheduler_triggers", JobTriggerDto.class);
    }

    /**
     * Stores a new trigger (one with an id keeps it) and returns it with its id.
     */
    public JobTriggerDto create(JobTriggerDto trigger) {
        final String id = MongoUtils.insertedIdAsString(collection.insertOne(trigger));
        return trigger.toBuilder().id(id).build();
    }

    /**
     * The stored trigger with the given one's id, or the given one after storing it.
     */
    public synchronized JobTriggerDto getOrCreate(JobTriggerDto trigger) {
        return get(trigger.id()).orElseGet(() -> create(trigger));
    }

    public Optional<JobTriggerDto> get(String id) {
        return Optional.ofNullable(collection.find(idEq(id)).first());
    }

    public boolean update(JobTriggerDto trigger) {
        return collection.replaceOne(idEq(trigger.id()), trigger).getModifiedCount() > 0;
    }

    /**
     * Replaces the trigger only while it still waits to run and is not cancelled; true if it did.
     */
    public boolean updateIfRunnable(JobTriggerDto trigger) {
        return collection.replaceOne(Filters.and(idEq(trigger.id()), Filters.eq("status", JobTriggerStatus.RUNNABLE.name()),
                Filters.eq("is_cancelled", false)), trigger).getModifiedCount() > 0;
    }

    public boolean delete(String id) {
        return collection.deleteOne(idEq(id)).getDeletedCount() > 0;
    }

    public List<JobTriggerDto> findByQuery(Bson query) {
        return collection.find(query).into(new java.util.ArrayList<>());
    }

    /**
     * Marks the first matching trigger as cancelled: a running job sees it and stops, one that
     * waits to run is not run any more.
     */
    public Optional<JobTriggerDto> cancelTriggerByQuery(Bson query) {
        return Optional.ofNullable(collection.find(query).first()).map(trigger -> {
            final JobTriggerDto cancelled = trigger.toBuilder()
                    .isCancelled(true)
                    .status(trigger.status() == JobTriggerStatus.RUNNABLE ? JobTriggerStatus.CANCELLED : trigger.status())
                    .build();
            update(cancelled);
            return cancelled;
        });
    }
}
