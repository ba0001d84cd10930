/*
 * An immutable query filter: time range, how its bounds are included, an Iceberg expression,
 * in-memory filters and the operator joining them. The create overloads default inclusion to BOTH,
 * the in-memory filters to a new mutable HashSet and the operator to AND when they are not passed.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

public record DataWarehouseFilter(Instant from, Instant to, IcebergFilter.InclusionType inclusionType, IcebergFilter icebergFilter, Set<InMemoryFilter> inMemoryFilters, RetrievalFilter.Operator operator) {
    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter icebergFilter, Set<InMemoryFilter> inMemoryFilters){
        return new DataWarehouseFilter(from, to, IcebergFilter.InclusionType.BOTH, icebergFilter, inMemoryFilters, RetrievalFilter.Operator.AND);
    }
    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter icebergFilter){
        return new DataWarehouseFilter(from, to, IcebergFilter.InclusionType.BOTH, icebergFilter, new HashSet<>(), RetrievalFilter.Operator.AND);
    }

    /**
     * The only overload that sets the inclusion type; it has no in-memory filters.
     */
    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter.InclusionType inclusionType, IcebergFilter icebergFilter){
        return new DataWarehouseFilter(from, to, inclusionType, icebergFilter, new HashSet<>(), RetrievalFilter.Operator.AND);
    }

    /**
     * The only overload that takes an operator; inclusion stays BOTH.
     */
    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter icebergFilter, Set<InMemoryFilter> inMemoryFilters, RetrievalFilter.Operator operator){
        return new DataWarehouseFilter(from, to, IcebergFilter.InclusionType.BOTH, icebergFilter, inMemoryFilters, operator);
    }
}
