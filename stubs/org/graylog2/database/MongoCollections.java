// Stand-in for the host's source of MongoDB collections: mongojack collections over the host ObjectMapper.
package org.graylog2.database;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.bson.UuidRepresentation;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.mongojack.JacksonCodecRegistry;
import org.mongojack.JacksonMongoCollection;
import org.mongojack.ObjectMapperConfigurer;

@Singleton
public class MongoCollections {
    private final ObjectMapper objectMapper;
    private final MongoDatabase database;

    @Inject
    public MongoCollections(ObjectMapper objectMapper, MongoDatabase database) {
        this.objectMapper = ObjectMapperConfigurer.configureObjectMapper(objectMapper.copy());
        // Values of any class inside documents, such as an update's "$set" value, are written by the ObjectMapper.
        final CodecRegistry defaults = database.getCodecRegistry();
        this.database = database.withCodecRegistry(CodecRegistries.fromRegistries(defaults,
                new JacksonCodecRegistry(this.objectMapper, defaults, UuidRepresentation.STANDARD)));
    }

    public <T> MongoCollection<T> collection(String collectionName, Class<T> valueType) {
        return JacksonMongoCollection.builder()
                .withObjectMapper(objectMapper)
                .build(database, collectionName, valueType, UuidRepresentation.STANDARD);
    }

    public <T> MongoPaginationHelper<T> paginationHelper(MongoCollection<T> collection) {
        return new MongoPaginationHelper<>(collection);
    }
}
