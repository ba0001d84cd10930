/*
 * Builds a DataWarehouseFilter from request filters. Blank or empty filters are skipped; each
 * remaining one is looked up in FilterTypeInfo.ALL_FILTERS, validated, optionally lower-cased, and
 * becomes either an in-memory set filter or an Iceberg equality expression. With AND, the time
 * range and every field expression are joined by AND. With OR, the time range is ANDed with an OR
 * of the field expressions, and a mix of in-memory and Iceberg filters is rejected before the
 * loop.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zennoren.plugins.datawarehouse.iceberg.IcebergUtils;
import org.zennoren.plugins.datawarehouse.rest.FilterTypeInfo;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.graylog2.shared.utilities.StringUtils;

public class DataWarehouseFilterFactory {

    private DataWarehouseFilterFactory()
    {

    }

    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter.InclusionType inclusionType, Set<RetrievalFilter> retrievalFilters, final RetrievalFilter.Operator operator){
        final Set<InMemoryFilter> inMemoryFilters = new HashSet<>();
        final List<IcebergFilter> icebergFilters = new ArrayList<>();
        final Set<String> detectedFilterFields = new HashSet<>();

        final TimeRangeFilterExpression timeRangeFilterExpression = new TimeRangeFilterExpression(from, to, inclusionType);

        if(operator == RetrievalFilter.Operator.AND){
            // Under AND the time range is just one more conjunct; under OR it is added at the
            // return so the OR of fields cannot widen past it.
            icebergFilters.add(timeRangeFilterExpression);
        } else if (operator == RetrievalFilter.Operator.OR) {
            // Counts the filters that the loop below doesn't skip; an unknown field counts as an
            // Iceberg filter and is rejected there.
            verifyInMemoryAndIcebergFiltersAreNotMixed(retrievalFilters);
        }

        // detectedFilterFields feeds the duplicate check, which only applies to AND; under OR,
        // source=a and source=b may both appear.
        for(RetrievalFilter retrievalFilter : retrievalFilters){
            if(skipEmptyFilter(retrievalFilter)){
                continue;
            }

            final FilterTypeInfo filterTypeInfo = FilterTypeInfo.ALL_FILTERS.get(retrievalFilter.fieldName());
            validate(retrievalFilter, filterTypeInfo, detectedFilterFields, operator);
            final Object normalizedValue = normalizeValue(retrievalFilter.value(), filterTypeInfo);

            if(filterTypeInfo.inMemoryFilter()){
                // An in-memory filter is kept only when its normalized value is a Collection,
                // copied into a new HashSet; any other value is dropped.
                if (normalizedValue instanceof Collection setValue) {
                    inMemoryFilters.add(new InMemorySetFilter(retrievalFilter.fieldName(), new HashSet<>(setValue)));
                }
            } else {
                icebergFilters.add(new FieldFilterExpression(retrievalFilter.fieldName(), normalizedValue, FieldFilterExpression.Operator.EQUALS));
            }

            detectedFilterFields.add(retrievalFilter.fieldName());
        }

        // Example: OR with source=a and source=b yields AND(timeRange, OR(source=a, source=b));
        // any operator other than OR takes the default branch.
        return switch (operator) {
            case OR ->
                    DataWarehouseFilter.create(from, to, new MultipleFilterExpression(List.of(timeRangeFilterExpression,
                            new MultipleFilterExpression(icebergFilters, RetrievalFilter.Operator.OR)), RetrievalFilter.Operator.AND), inMemoryFilters, RetrievalFilter.Operator.OR);
            default ->
                    DataWarehouseFilter.create(from, to, new MultipleFilterExpression(icebergFilters, RetrievalFilter.Operator.AND), inMemoryFilters, RetrievalFilter.Operator.AND);
        };
    }

    private static void verifyInMemoryAndIcebergFiltersAreNotMixed(final Set<RetrievalFilter> retrievalFilters) {
        final List<RetrievalFilter> countedFilters = retrievalFilters.stream()
                .filter(retrievalFilter -> !skipEmptyFilter(retrievalFilter))
                .toList();
        // Field names missing from ALL_FILTERS count as Iceberg filters here.
        long inMemoryFiltersCount = countedFilters.stream()
                .map(retrievalFilter -> FilterTypeInfo.ALL_FILTERS.get(retrievalFilter.fieldName()))
                .filter(filterTypeInfo -> filterTypeInfo != null && filterTypeInfo.inMemoryFilter())
                .count();

        long normalFilterCount = countedFilters.size() - inMemoryFiltersCount;

        if (normalFilterCount > 0L && inMemoryFiltersCount > 0L) {
            throw new IllegalArgumentException("Cannot use OR filtering when both in-memory filters and iceberg filters are present.");
        }
    }

    public static DataWarehouseFilter create(Instant from, Instant to, IcebergFilter.InclusionType inclusionType, Set<RetrievalFilter> retrievalFilters){
       return create(from, to, inclusionType, retrievalFilters, RetrievalFilter.Operator.AND);
    }

    private static Object normalizeValue(Object value, FilterTypeInfo filterTypeInfo){
        if(filterTypeInfo.normalizeValue()){
            return IcebergUtils.normalizeToLowerCase(value);
        } else {
            return value;
        }
    }

    /**
     * Checks run in order: unknown field, value type via isInstance (so a HashSet passes for Set),
     * then duplicate field under AND only. The value is never null here because skipEmptyFilter
     * ran first.
     */
    private static void validate(RetrievalFilter retrievalFilter,FilterTypeInfo typeInfo, Set<String> detectedFilterFields, RetrievalFilter.Operator operator) throws IllegalArgumentException {
        if(typeInfo == null){
            throw new IllegalArgumentException("Unable to find filter type info for field: " + retrievalFilter.fieldName());
        }

        if(!typeInfo.clazz().isInstance(retrievalFilter.value())){
            throw new IllegalArgumentException(StringUtils.f("Invalid type passed for field %s. Expected %s but recieved %s",
                    typeInfo.fieldName(), typeInfo.clazz().getCanonicalName(), retrievalFilter.value().getClass().getCanonicalName()));
        }

        if(operator == RetrievalFilter.Operator.AND && detectedFilterFields.contains(retrievalFilter.fieldName())){
            throw new IllegalArgumentException(StringUtils.f("Already detected a filter for field %s", retrievalFilter.fieldName()));
        }
    }

    /**
     * Examples: a blank field name, null, "" or an empty Set is skipped; a " " string or an empty
     * List is not.
     */
    private static boolean skipEmptyFilter(RetrievalFilter retrievalFilter){
        if(org.apache.commons.lang3.StringUtils.isBlank(retrievalFilter.fieldName())){
            return true;
        }

        if(retrievalFilter.value() == null){
            return true;
        }

        if(retrievalFilter.value() instanceof String stringValue){
            if(stringValue.isEmpty()){
                return true;
            }
        }

        if(retrievalFilter.value() instanceof Set<?> setValue){
            return setValue.isEmpty();
        }

        return false;
    }
}
