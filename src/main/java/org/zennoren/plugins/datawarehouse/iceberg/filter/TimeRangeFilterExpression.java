/*
 * Turns a from/to pair of instants into an Iceberg range predicate on the "timestamp" column. Both
 * bounds are converted to microseconds since the epoch, and each end gets an inclusive or
 * exclusive comparison.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

/**
 * The rows whose timestamp lies between from and to; the inclusion type tells which ends belong
 * to the range.
 */
public record TimeRangeFilterExpression(@JsonProperty("from") Instant from,
                                        @JsonProperty("to") Instant to,
                                        @JsonProperty("inclusion_type") InclusionType inclusionType) implements IcebergFilter {
    private static final String FIELD = "timestamp";

    @Override
    public Expression toExpression() {
        // Iceberg compares timestamp values as epoch microseconds, so 1970-01-01T00:00:01Z becomes
        // 1000000. A null bound throws here.
        final long fromMicros = ChronoUnit.MICROS.between(Instant.EPOCH, from);
        final long toMicros = ChronoUnit.MICROS.between(Instant.EPOCH, to);
        // A null inclusion type matches neither BOTH nor FROM nor TO, so it behaves like NONE and
        // both ends are exclusive.
        final boolean withFrom = inclusionType == InclusionType.BOTH || inclusionType == InclusionType.FROM;
        final boolean withTo = inclusionType == InclusionType.BOTH || inclusionType == InclusionType.TO;
        return Expressions.and(
                withFrom ? Expressions.greaterThanOrEqual(FIELD, fromMicros) : Expressions.greaterThan(FIELD, fromMicros),
                withTo ? Expressions.lessThanOrEqual(FIELD, toMicros) : Expressions.lessThan(FIELD, toMicros));
    }
}
