// Stand-in for the host's cluster configuration: one document per class in MongoDB.
package org.graylog2.plugin.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.bson.Document;

@Singleton
public class ClusterConfigService {
    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public ClusterConfigService(MongoDatabase database, ObjectMapper objectMapper) {
        this.collection = database.getCollection("cluster_config");
        this.objectMapper = objectMapper;
    }

    public <T> T get(Class<T> type) {
        final Document document = collection.find(Filters.eq("type", typeName(type))).first();
        if (document == null) {
            return null;
        }
        try {
            return objectMapper.readValue(document.get("payload", Document.class).toJson(), type);
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read cluster config " + type.getCanonicalName(), e);
        }
    }

    public <T> T getOrDefault(Class<T> type, T defaultValue) {
        final T value = get(type);
        return value == null ? defaultValue : value;
    }

    public <T> void write(T payload) {
        try {
            // Unlike the host's, this stub writes no last_updated or last_updated_by fields and
            // posts no cluster config change event after writing.
            final Document document = new Document("type", typeName(payload.getClass()))
                    .append("payload", Document.parse(objectMapper.writeValueAsString(payload)));
            collection.replaceOne(Filters.eq("type", document.getString("type")), document, new ReplaceOptions().upsert(true));
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't write cluster config " + payload.getClass().getCanonicalName(), e);
        }
    }

    /**
     * AutoValue classes are stored under the name of the class they implement.
     */
    private static String typeName(Class<?> type) {
        return type.getSimpleName().startsWith("AutoValue_") ? type.getSuperclass().getCanonicalName() : type.getCanonicalName();
    }

    public <T> int remove(Class<T> type) {
        return (int) collection.deleteMany(Filters.eq("type", typeName(type))).getDeletedCount();
    }
}
