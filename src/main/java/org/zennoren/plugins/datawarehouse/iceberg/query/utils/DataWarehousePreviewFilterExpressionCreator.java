/*
 * Builds the Iceberg filter expression for a preview query. DataWarehouseFilterFactory turns the
 * time range, field filters, inclusion type and operator into the base expression. When a
 * search-after cursor is present, a keyset condition is ANDed in so only rows past the cursor in
 * (timestamp, id) order match.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.Set;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataWarehouseQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@Singleton
public class DataWarehousePreviewFilterExpressionCreator {

    /**
     * Goes through the request's defaulting accessors, so a null inclusion type or operator
     * arrives as BOTH or AND.
     */
    public Expression prepareExpression(final DataWarehouseQueryRequest messageRetrievalRequest) {
        return prepareExpression(messageRetrievalRequest.timerange(), messageRetrievalRequest.retrievalFieldFilters(), messageRetrievalRequest.inclusionType(), messageRetrievalRequest.searchAfter(), messageRetrievalRequest.operator());
    }

    public Expression prepareExpression(final TimeRange timeRange, final Set<RetrievalFilter> retrievalFilters, final IcebergFilter.InclusionType inclusionType, final SearchAfter searchAfter, final RetrievalFilter.Operator operator) {
        // Both time range bounds become Instants at millisecond precision.
        final Expression dataWarehouseFilter = DataWarehouseFilterFactory.create(Instant.ofEpochMilli(timeRange.getFrom().getMillis()), Instant.ofEpochMilli(timeRange.getTo().getMillis()), inclusionType, retrievalFilters, operator).icebergFilter().toExpression();
        if (searchAfter != null) {
            return Expressions.and(dataWarehouseFilter, prepareSearchAfterExpression(searchAfter));
        }
        return dataWarehouseFilter;
    }

    /**
     * Strict keyset condition: timestamp > t, or timestamp == t and id > i. For example, cursor
     * (t=10:00, id=b) admits (10:01, a) and (10:00, c) but not (10:00, b). It follows the same
     * timestamp-then-id order as the row comparator in FileScanTaskUtils.
     */
    private Expression prepareSearchAfterExpression(final SearchAfter searchAfter) {
        return Expressions.or(
                Expressions.greaterThan("timestamp", searchAfter.timestamp()),
                Expressions.and(
                        Expressions.equal("timestamp", searchAfter.timestamp()),
                        Expressions.greaterThan("id", searchAfter.id())
                )
        );
    }
}
