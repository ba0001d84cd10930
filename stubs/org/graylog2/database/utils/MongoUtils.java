// Stand-in for the host's MongoDB helpers.
package org.graylog2.database.utils;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;

import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public final class MongoUtils {
    private MongoUtils() {
    }

    /**
     * A stream over the results; closing the stream closes the cursor.
     */
    public static <T> Stream<T> stream(MongoIterable<T> iterable) {
        final MongoCursor<T> cursor = iterable.iterator();
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(cursor, 0), false).onClose(cursor::close);
    }

    public static Bson idEq(String id) {
        return Filters.eq("_id", new ObjectId(id));
    }

    public static String insertedIdAsString(InsertOneResult result) {
        return result.getInsertedId().asObjectId().getValue().toHexString();
    }
}
