// Stand-in for the host scheduler's job definitions, stored in MongoDB.
package org.zennoren.scheduler;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.database.MongoCollections;

import static org.graylog2.database.utils.MongoUtils.idEq;

@Singleton
public class DBJobDefinitionService {
    private final MongoCollection<JobDefinitionDto> collection;

    @Inject
    public DBJobDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection("scheduler_job_definitions", JobDefinitionDto.class);
    }

    /**
     * The stored definition with the given one's id, or the given one after storing it.
     */
    public synchronized JobDefinitionDto findOrCreate(JobDefinitionDto definition) {
        final JobDefinitionDto existing = collection.find(idEq(definition.id())).first();
        if (existing != null) {
            return existing;
        }
        collection.insertOne(definition);
        return definition;
    }

    public java.util.Optional<JobDefinitionDto> get(String id) {
        return java.util.Optional.ofNullable(collection.find(idEq(id)).first());
    }
}
