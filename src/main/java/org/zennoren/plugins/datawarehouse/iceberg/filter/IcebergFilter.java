package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.iceberg.expressions.Expression;

/**
 * A filter that Iceberg applies to the table scan.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = TimeRangeFilterExpression.class, name = "time_range"),
        @JsonSubTypes.Type(value = FieldFilterExpression.class, name = "field"),
        @JsonSubTypes.Type(value = MultipleFilterExpression.class, name = "multiple")})
public interface IcebergFilter {
    Expression toExpression();

    /**
     * Which ends of a time range belong to it.
     */
    enum InclusionType {
        BOTH, FROM, TO, NONE
    }
}
