/*
 * Builds an Iceberg equality predicate from a filter given in JSON. The operator is read from the
 * JSON, but toExpression always produces Expressions.equal, which matches the single EQUALS
 * constant.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

/**
 * A column compared with a value.
 */
public record FieldFilterExpression(@JsonProperty("field_name") String fieldName,
                                    @JsonProperty("value") Object value,
                                    @JsonProperty("operator") Operator operator) implements IcebergFilter {
    public enum Operator {
        EQUALS
    }

    @Override
    public Expression toExpression() {
        return Expressions.equal(fieldName, value);
    }
}
