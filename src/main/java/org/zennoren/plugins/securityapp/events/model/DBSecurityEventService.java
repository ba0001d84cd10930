/*
 * Stores security event records in the Mongo collection "security_events" and looks them up by
 * event_id, by _id or by a user search string. The constructor opens two typed views of that one
 * collection: events, and filter-option aggregates. It also sets up a pagination helper and a
 * search parser over ALLOWED_FIELDS, and ensures a unique index on event_id. findPaginated and
 * getFilteredEventIdList both go through buildSearchQuery, which always ANDs an updated_at window
 * with one condition per searched field. Writes go through save, which replaces by _id when one is
 * set and otherwise inserts, returning a copy that carries the generated id.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventFilterOptions;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryOperators;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;
import static org.graylog2.database.utils.MongoUtils.idEq;
import static org.graylog2.database.utils.MongoUtils.insertedIdAsString;

public class DBSecurityEventService {

    public static final String COLLECTION_NAME = "security_events";
    /**
     * Prefix for fields kept inside the nested "event" sub-document of each record.
     */
    private static final String NESTED_EVENT_PREFIX = "event.";

    /** Mapping of field names that users can filter on to Mongo document field names */
    public static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("message",                     SearchQueryField.create(NESTED_EVENT_PREFIX + "message"))
            .put("status",                      SearchQueryField.create("status"))
            .put("owner",                       SearchQueryField.create("owner"))
            .put("opened_at",                   SearchQueryField.create("opened_at", SearchQueryField.Type.DATE))
            .put("closed_at",                   SearchQueryField.create("closed_at", SearchQueryField.Type.DATE))
            .put("updated_at",                  SearchQueryField.create("updated_at", SearchQueryField.Type.DATE))
            .put("event_definition_id",         SearchQueryField.create(NESTED_EVENT_PREFIX + "event_definition_id"))
            .put("alert",                       SearchQueryField.create("alert", SearchQueryField.Type.BOOLEAN))
            .put("priority",                    SearchQueryField.create("priority", SearchQueryField.Type.LONG))
            .build();

    /**
     * Upper bound on matches read by getFilteredEventIdList; past 1000 the remaining matches are
     * left out without an error.
     */
    private static final int MAX_SECURITY_EVENTS_SEARCH_LIMIT = 1_000;
    private static final String ASSOCIATED_ASSETS_PATH = "event.associated_assets";

    private final MongoCollection<SecurityEvent> collection;
    private final MongoCollection<SecurityEventFilterOptions> filterOptionCollection;
    private final MongoPaginationHelper<SecurityEvent> paginationHelper;
    private final SearchQueryParser searchQueryParser;

    @Inject
    public DBSecurityEventService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SecurityEvent.class);
        // Same collection as above, decoded as SecurityEventFilterOptions so the aggregation in
        // distinctFieldValues can return its grouped document directly.
        this.filterOptionCollection = mongoCollections.collection(COLLECTION_NAME, SecurityEventFilterOptions.class);
        // With the grand total on, each page also reports a total count; findPaginated gives it
        // the same filter as the page itself.
        this.paginationHelper = mongoCollections.paginationHelper(this.collection)
                .includeGrandTotal(true);
        // "message" is the default field, so a bare term without a "field:" prefix searches the
        // message.
        this.searchQueryParser = new SearchQueryParser("message", ALLOWED_FIELDS);

        // Runs on every construction; once the index exists, an insert whose event_id is already
        // stored fails with a duplicate key error.
        collection.createIndex(new BasicDBObject("event_id", 1), new IndexOptions().unique(true));
    }

    /**
     * A plain substring test, not a parse: "status:NEW" returns true, while null, "" or a bare
     * term return false.
     */
    public static boolean queryContainsSecurityEventFields(String query) {
        if(StringUtils.isEmpty(query)) return false;
        for(String allowedFilterField : ALLOWED_FIELDS.keySet()) {
            if(query.contains(allowedFilterField + ":")) return true;
        }
        return false;
    }

    public Optional<SecurityEvent> getByEventId(String eventId) {
        // The unique event_id index leaves at most one match; first() gives null when there is
        // none, which becomes an empty Optional.
        return Optional.ofNullable(collection.find(eq("event_id", eventId)).first());
    }

    public SecurityEvent save(SecurityEvent securityEvent) {
        final SecurityEvent savedEvent;
        // A set id means the record is already stored: the whole document at that _id is replaced
        // and the given object is returned unchanged.
        if (securityEvent.id() != null) {
            collection.replaceOne(idEq(securityEvent.id()), securityEvent);
            savedEvent = securityEvent;
        } else {
            // The id is generated by the insert, so the caller gets a rebuilt copy carrying it,
            // while the object passed in keeps a null id.
            final var insertedId = insertedIdAsString(collection.insertOne(securityEvent));
            savedEvent = securityEvent.toBuilder().id(insertedId).build();
        }
        return savedEvent;
    }

    public Map<String, SecurityEvent> findByEventIds(Collection<String> eventIds) {
        final Bson query = in("event_id", eventIds);
        try (var stream = MongoUtils.stream(collection.find(query))) {
            // toMap would throw on a repeated event_id; the unique index keeps keys distinct. Ids
            // that match nothing are simply absent, and an empty input gives an empty map.
            return stream.collect(Collectors.toMap(SecurityEvent::eventId, Function.identity()));
        }
    }

    /** Keeps track of the given metric on the event */
    public void addMetricRecorded(String eventId, String metricName) {
        // addToSet stores each metric name at most once per document; the document is matched by
        // _id through idEq, and when nothing matches nothing changes.
        collection.findOneAndUpdate(idEq(eventId), Updates.addToSet("recorded_metrics", metricName));
    }

    public boolean isMetricRecorded(String eventId, String metricName) {
        // eq on the array field matches when any element of recorded_metrics equals the name.
        final Bson metricExists = and(idEq(eventId), eq("recorded_metrics", metricName));
        return collection.find(metricExists).first() != null;
    }

    public PaginatedList<SecurityEvent> findPaginated(String query,
                                                      TimeRange timerange,
                                                      int page,
                                                      int perPage,
                                                      String sortField,
                                                      SortOrder sortOrder,
                                                      DateTimeZone timezone) {
        final Bson dbQuery = buildSearchQuery(query, timerange, timezone);
        // The client's sort field is translated to the stored path first, so "risk_score" sorts on
        // the normalized risk score.
        final Bson sort = sortOrder.toBsonSort(mapField(sortField));
        return paginationHelper
                .filter(dbQuery)
                .grandTotalFilter(dbQuery)
                .sort(sort)
                .perPage(perPage)
                .page(page);
    }

    public Stream<SecurityEvent> streamAll() {
        // The stream holds an open cursor, so the caller should close it, for example with
        // try-with-resources as the other methods here do.
        return MongoUtils.stream(collection.find());
    }

    private String mapField(String field) {
        // The owner is a field of the record itself; the other sort fields are the event's.
        return field.equals("risk_score") ? "event.scores.normalized_risk" : field.equals("owner") ? field : NESTED_EVENT_PREFIX + field;
    }

    public Set<String> getFilteredEventIdList(String query, TimeRange relativeRange, DateTimeZone timezone) {
        final Bson searchQuery = buildSearchQuery(query, relativeRange, timezone);
        try (var stream = MongoUtils.stream(collection.find(searchQuery).limit(MAX_SECURITY_EVENTS_SEARCH_LIMIT))) {
            return stream
                    .map(SecurityEvent::eventId)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Result shape is and(updated_at window, and(cond for key 1), and(cond for key 2), ...); for
     * "status:NEW status:CLOSED" the second part is or(status=NEW, status=CLOSED).
     */
    private Bson buildSearchQuery(String query, TimeRange timerange, DateTimeZone timezone) {
        final SearchQuery searchQuery = this.searchQueryParser.parse(query);
        final Map<String, Collection<SearchQueryParser.FieldValue>> queryMap = searchQuery.getQueryMap().asMap();
        final List<Bson> dbQueries = new ArrayList<>();
        // Added before any field condition, so every search is bounded by the time range, even an
        // empty query.
        dbQueries.add(buildTimeRangeQuery(timerange));

        for (var entry : queryMap.entrySet()) {
            final var key = entry.getKey();
            final List<Bson> queries = new ArrayList<>();
            switch (key) {
                case "opened_at", "closed_at", "updated_at" -> {
                    // Each value is cast to DateTime and given the caller's zone with the same
                    // wall-clock fields, then sorted so index 0 holds the earliest date.
                    final List<DateTime> dates = new ArrayList<>(entry.getValue().stream()
                            .map(v -> (DateTime) v.getValue())
                            .map(dt -> dt.withZoneRetainFields(timezone))
                            .sorted().toList());
                    // We have not specified a range: query the whole day starting at the given date
                    if(dates.size() == 1) dates.add(dates.get(0).plusDays(1));
                    // With two dates, the end date is included as a whole day
                    else if(dates.size() == 2) {
                        // Shift the end date
                        var end = dates.remove(1);
                        // Example: days D1 and D2 become D1 inclusive to D2 plus one day
                        // exclusive, so all of D2 is covered; three or more dates get no shift,
                        // and only the first two are used.
                        dates.add(end.plusDays(1));
                    }
                    // This converts the arguments to open_at:>=startingDate AND open_at:<endingDate
                    queries
                            .add(and(SearchQueryOperators.GREATER_EQUALS.buildBson(key, dates.get(0)),
                                     SearchQueryOperators.LESS.buildBson(key, dates.get(1))));
                }
                // Values of one key are ORed and matched with the parser's default string operator
                // on the "event."-prefixed path.
                case "event_definition_id", "message" -> {
                    // The field in the db is nested inside 'event', we add the prefix automatically
                    queries.add(or(entry.getValue().stream()
                            .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(NESTED_EVENT_PREFIX + key, v.getValue()))
                            .toArray(Bson[]::new)));
                }
                // Boolean.valueOf yields true only for "true" in any letter case; any other text
                // searches for false.
                case "alert" -> {
                    // The field in the db is nested inside 'event', we add the prefix automatically
                    queries
                            .add(or(entry.getValue().stream()
                                    .map(v -> SearchQueryOperators.EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Boolean.valueOf(v.getValue().toString())))
                                    .toArray(Bson[]::new)));
                }
                // Integer.valueOf throws NumberFormatException for a non-numeric value such as
                // "high", so the whole search fails.
                case "priority" -> {
                    // The field in the db is nested inside 'event', we add the prefix automatically
                    queries
                            .add(or(entry.getValue().stream()
                                    .map(v -> SearchQueryOperators.EQUALS.buildBson(NESTED_EVENT_PREFIX + key, Integer.valueOf(v.getValue().toString(), 10)))
                                    .toArray(Bson[]::new)));
                }
                // Remaining keys, such as status and owner, are top-level fields and use the name
                // as given.
                default ->
                        queries.add(or(entry.getValue().stream()
                                .map(v -> SearchQueryParser.DEFAULT_STRING_OPERATOR.buildBson(key, v.getValue()))
                                .toArray(Bson[]::new)));
            }

            // Each key yields exactly one condition here, so this and() wraps that single
            // condition.
            dbQueries.add(and(queries.toArray(new Bson[0])));
        }


        // The time window and all per-key conditions must hold together.
        return and(dbQueries.toArray(new Bson[0]));
    }

    private Bson buildTimeRangeQuery(TimeRange timeRange) {
        // Both ends are inclusive and always use updated_at, whatever fields the query names.
        return and(gte("updated_at", timeRange.getFrom()), lte("updated_at", timeRange.getTo()));
    }

    public SecurityEvent saveWithUpdatedAt(SecurityEvent event, DateTime updatedAt) {
        // Goes through save, so an event without an id is inserted and one with an id replaces its
        // stored document.
        return save(event.toBuilder().updatedAt(updatedAt).build());
    }

    public List<String> findEventIdsForNonNewStatus(TimeRange timerange) {
        // ne also matches documents that have no status field at all, following Mongo's usual
        // semantics.
        final Bson query = and(buildTimeRangeQuery(timerange), ne("status", SecurityEvent.Status.NEW.toString()));
        try (var stream = MongoUtils.stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId)
                    .toList();
        }
    }

    public Set<String> findClosedEventIdsForAssets(Set<String> associatedAssetIds) {
        // in on the array path matches when any one associated asset of an event is among the
        // given ids.
        final Bson query = and(in(ASSOCIATED_ASSETS_PATH, associatedAssetIds), in("status", SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE));
        try (var stream = MongoUtils.stream(collection.find(query))) {
            return stream.map(SecurityEvent::eventId)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * timerange is a count of seconds back from now. Each requested field becomes an addToSet
     * accumulator named after it, and group(null) folds every matching document into one result.
     * first() gives null when no event is recent enough.
     */
    public SecurityEventFilterOptions distinctFieldValues(List<String> fields, int timerange, DateTimeZone timezone) {
        final List<BsonField> accumulators = fields
                .stream()
                .map(f -> {
                    // event_definition_id field is nested in "event" document
                    if (f.equals("event_definition_id")) return Accumulators.addToSet(f, "$" + NESTED_EVENT_PREFIX + f);
                    return Accumulators.addToSet(f, "$" + f);
                })
                .toList();
        // Window start, e.g. timerange 3600 gives events whose event.timestamp falls within the
        // past hour.
        var fromDate = DateTime.now(timezone).minusSeconds(timerange);
        return filterOptionCollection
                .aggregate(List.of(Aggregates.match(Filters.gte(NESTED_EVENT_PREFIX + "timestamp", fromDate)), Aggregates.group(null, accumulators)))
                .first();
    }

}
