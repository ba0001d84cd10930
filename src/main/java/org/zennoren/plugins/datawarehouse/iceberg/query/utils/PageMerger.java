package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Merges two pages of rows into one sorted page of at most limit rows.
 */
public class PageMerger {
    public <T> List<T> mergeSortAndLimitPages(List<T> first, List<T> second, Comparator<T> comparator, int limit) {
        return Stream.concat(first.stream(), second.stream()).sorted(comparator).limit(Math.max(limit, 0)).toList();
    }
}
