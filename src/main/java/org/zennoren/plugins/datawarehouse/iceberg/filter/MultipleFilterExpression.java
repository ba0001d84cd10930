/*
 * Combines nested filters into one Iceberg expression by calling each nested filter's
 * toExpression, which recurses through nested multiple filters.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

/**
 * Filters joined by AND or OR; no filters match every row.
 */
public record MultipleFilterExpression(@JsonProperty("filters") List<IcebergFilter> filters,
                                       @JsonProperty("operator") RetrievalFilter.Operator operator) implements IcebergFilter {
    @Override
    public Expression toExpression() {
        // Folds left to right, so filters A, B and C with OR give or(or(A, B), C). Any operator
        // other than OR, null included, joins with AND.
        return filters.stream()
                .map(IcebergFilter::toExpression)
                .reduce((left, right) -> operator == RetrievalFilter.Operator.OR ? Expressions.or(left, right) : Expressions.and(left, right))
                .orElse(Expressions.alwaysTrue());
    }
}
