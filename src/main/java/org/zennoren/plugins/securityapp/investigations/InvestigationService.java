/*
 * Reads investigations from the investigations MongoDB collection and groups them by the security
 * event ids listed in each one's events array. getInvestigationsForEvent runs the batch query for
 * a single id and answers an empty list when no investigation holds that id.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoCollections;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

import static com.mongodb.client.model.Filters.in;

/**
 * Investigations, kept in MongoDB; each names the security events it holds in its "events" list.
 */
public class InvestigationService {
    public static final String COLLECTION_NAME = "investigations";
    private static final String FIELD_EVENTS = "events";

    private final MongoCollection<Document> collection;

    @Inject
    public InvestigationService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Document.class);
    }

    public List<InvestigationListItem> getInvestigationsForEvent(String eventId) {
        return getInvestigationsForEvents(List.of(eventId)).getOrDefault(eventId, List.of());
    }

    /**
     * The investigations of each event; events in none are left out.
     */
    public Map<String, List<InvestigationListItem>> getInvestigationsForEvents(Collection<String> eventIds) {
        final Map<String, List<InvestigationListItem>> investigations = new HashMap<>();
        // An in filter on an array field matches documents whose events hold at least one of the
        // asked ids, so one query serves all of them.
        for (Document document : collection.find(in(FIELD_EVENTS, eventIds))) {
            // The id is turned into text with String.valueOf, so an ObjectId becomes its hex
            // string.
            final InvestigationListItem item = new InvestigationListItem(String.valueOf(document.get("_id")), document.getString("name"), document.getString("status"));
            // Only the asked ids from the document's list are kept. Example: an investigation
            // holding ids 1, 2 and 3, asked about 2, is added under 2 only.
            document.getList(FIELD_EVENTS, String.class).stream().filter(eventIds::contains)
                    .forEach(eventId -> investigations.computeIfAbsent(eventId, id -> new ArrayList<>()).add(item));
        }
        return investigations;
    }
}
