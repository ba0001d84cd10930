// Stand-in for the host's paging of a MongoDB collection: one page of a filter, sorted, with counts.
package org.graylog2.database.pagination;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;
import org.graylog2.database.PaginatedList;

/**
 * Each setter answers a new helper, so one helper can be shared. Pages count from 1; perPage 0 means all.
 */
public class MongoPaginationHelper<T> {
    private final MongoCollection<T> collection;
    private final Bson filter;
    private final Bson grandTotalFilter;
    private final Bson sort;
    private final int perPage;
    private final boolean includeGrandTotal;

    public MongoPaginationHelper(MongoCollection<T> collection) {
        this(collection, Filters.empty(), Filters.empty(), null, 0, false);
    }

    private MongoPaginationHelper(MongoCollection<T> collection, Bson filter, Bson grandTotalFilter, Bson sort, int perPage, boolean includeGrandTotal) {
        this.collection = collection;
        this.filter = filter;
        this.grandTotalFilter = grandTotalFilter;
        this.sort = sort;
        this.perPage = perPage;
        this.includeGrandTotal = includeGrandTotal;
    }

    public MongoPaginationHelper<T> filter(Bson filter) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, perPage, includeGrandTotal);
    }

    public MongoPaginationHelper<T> grandTotalFilter(Bson grandTotalFilter) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, perPage, includeGrandTotal);
    }

    public MongoPaginationHelper<T> sort(Bson sort) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, perPage, includeGrandTotal);
    }

    public MongoPaginationHelper<T> perPage(int perPage) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, perPage, includeGrandTotal);
    }

    public MongoPaginationHelper<T> includeGrandTotal(boolean includeGrandTotal) {
        return new MongoPaginationHelper<>(collection, filter, grandTotalFilter, sort, perPage, includeGrandTotal);
    }

    public PaginatedList<T> page(int page) {
        final var find = collection.find(filter).sort(sort);
        if (perPage > 0) {
            find.skip(perPage * Math.max(page - 1, 0)).limit(perPage);
        }
        final List<T> elements = find.into(new ArrayList<>());
        final int total = Math.toIntExact(collection.countDocuments(filter));
        return new PaginatedList<>(elements, total, page, perPage, includeGrandTotal ? collection.countDocuments(grandTotalFilter) : null);
    }
}
