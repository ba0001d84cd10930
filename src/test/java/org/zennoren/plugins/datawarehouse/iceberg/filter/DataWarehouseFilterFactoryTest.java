/*
 * Checks that DataWarehouseFilterFactory.create turns a time range, an inclusion type, a set of
 * field filters and an AND/OR operator into two parts: an Iceberg expression and a set of
 * in-memory predicates. The test builds rows against the registry's latest schema. matching() then
 * keeps a row only when both parts accept it. Both filter() overloads pass the fixed FROM/TO
 * window, so each test only varies the filters, the operator and the inclusion type.
 */
package org.zennoren.plugins.datawarehouse.iceberg.filter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.iceberg.Schema;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.expressions.Evaluator;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergSchemaRegistry;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataWarehouseFilterFactoryTest {
    /**
     * Rows, the Evaluator and the record wrapper all use this one schema, so every field a row
     * sets or a filter names must exist in it.
     */
    private static final Schema SCHEMA = IcebergSchemaRegistry.getLatestSchema();
    /**
     * The window is one hour long, and rows are placed relative to its two ends.
     */
    private static final Instant FROM = Instant.parse("2026-01-01T10:00:00Z");
    private static final Instant TO = Instant.parse("2026-01-01T11:00:00Z");

    /**
     * Fields not set here stay null. The timestamp is stored as an OffsetDateTime at UTC so the
     * record holds a timestamp-with-zone value.
     */
    private static GenericRecord row(String id, Instant timestamp, String source, String userName, List<String> streams) {
        final GenericRecord record = GenericRecord.create(SCHEMA);
        record.setField("id", id);
        record.setField("timestamp", timestamp.atOffset(ZoneOffset.UTC));
        record.setField("source", source);
        record.setField("user_name", userName);
        record.setField("streams", streams);
        return record;
    }

    /**
     * The ids of the rows that pass the Iceberg expression and the in-memory filters.
     */
    private static List<Object> matching(DataWarehouseFilter filter, GenericRecord... rows) {
        // The expression is bound to the schema's struct type, so a filter naming a column outside
        // the schema would fail here.
        final Evaluator evaluator = new Evaluator(SCHEMA.asStruct(), filter.icebergFilter().toExpression());
        // The wrapper turns the record's Java values, such as the OffsetDateTime timestamp, into
        // Iceberg's internal forms, which the Evaluator compares against.
        final InternalRecordWrapper wrapper = new InternalRecordWrapper(SCHEMA.asStruct());
        // allMatch is true on an empty set, so when there are no in-memory filters the expression
        // alone decides. The ids come back in the order the rows were passed.
        return Arrays.stream(rows)
                .filter(row -> evaluator.eval(wrapper.wrap(row)) && filter.inMemoryFilters().stream().allMatch(memory -> memory.test(row)))
                .map(row -> row.getField("id"))
                .toList();
    }

    /**
     * Set.of rejects equal elements and gives no iteration order, so callers pass distinct filters
     * and the factory cannot depend on their order.
     */
    private static DataWarehouseFilter filter(IcebergFilter.InclusionType inclusionType, RetrievalFilter.Operator operator, RetrievalFilter... filters) {
        return DataWarehouseFilterFactory.create(FROM, TO, inclusionType, Set.of(filters), operator);
    }

    /**
     * BOTH makes both FROM and TO part of the range.
     */
    private static DataWarehouseFilter filter(RetrievalFilter.Operator operator, RetrievalFilter... filters) {
        return filter(IcebergFilter.InclusionType.BOTH, operator, filters);
    }

    @Test
    void fieldFiltersJoinedByAndOrOrWithinTheTimeRange() {
        // One minute after FROM, well inside the window.
        final Instant inside = FROM.plusSeconds(60);
        final GenericRecord a = row("a", inside, "host-a", "alice", List.of("s1"));
        final GenericRecord b = row("b", inside, "host-b", "bob", List.of("s2"));
        // This row matches every field filter that row a matches, so only the time range can
        // exclude it.
        final GenericRecord late = row("late", TO.plusSeconds(1), "host-a", "alice", List.of("s1"));

        // values are lower-cased like the written columns
        assertEquals(List.of("a"), matching(filter(RetrievalFilter.Operator.AND,
                new RetrievalFilter("source", "Host-A"), new RetrievalFilter("user_name", "alice")), a, b, late));
        // Under AND the two conditions match different rows, so no row passes.
        assertEquals(List.of(), matching(filter(RetrievalFilter.Operator.AND,
                new RetrievalFilter("source", "host-a"), new RetrievalFilter("user_name", "bob")), a, b, late));
        // Under OR, two values of the same field combine, giving a and b.
        assertEquals(List.of("a", "b"), matching(filter(RetrievalFilter.Operator.OR,
                new RetrievalFilter("source", "host-a"), new RetrievalFilter("source", "host-b")), a, b, late));
        // streams are checked in memory; an empty value adds no filter
        final DataWarehouseFilter streams = filter(RetrievalFilter.Operator.AND,
                new RetrievalFilter("streams", List.of("s2")), new RetrievalFilter("source", ""));
        // Only the streams condition becomes an in-memory predicate; the empty source value
        // produces nothing in either part.
        assertEquals(Set.of(new InMemorySetFilter("streams", Set.of("s2"))), streams.inMemoryFilters());
        assertEquals(List.of("b"), matching(streams, a, b, late));

        // Rows must pass both the expression and the in-memory predicates, so an OR that spans the
        // two cannot be represented and is refused.
        assertThrows(IllegalArgumentException.class, () -> filter(RetrievalFilter.Operator.OR,
                new RetrievalFilter("streams", List.of("s2")), new RetrievalFilter("source", "host-a")));
        // Under AND, two values for the same field are refused instead of yielding an always-empty
        // result.
        assertThrows(IllegalArgumentException.class, () -> filter(RetrievalFilter.Operator.AND,
                new RetrievalFilter("source", "host-a"), new RetrievalFilter("source", "host-b")));
        assertThrows(IllegalArgumentException.class, () -> filter(RetrievalFilter.Operator.AND, new RetrievalFilter("no_such_field", "x")));
        // under OR a blank field is skipped and an unknown one is rejected
        assertEquals(List.of("b"), matching(filter(RetrievalFilter.Operator.OR,
                new RetrievalFilter("streams", List.of("s2")), new RetrievalFilter("", "x")), a, b, late));
        assertThrows(IllegalArgumentException.class, () -> filter(RetrievalFilter.Operator.OR, new RetrievalFilter("no_such_field", "x")));
        // A non-string value for the string column source is refused.
        assertThrows(IllegalArgumentException.class, () -> filter(RetrievalFilter.Operator.AND, new RetrievalFilter("source", 5)));
    }

    @Test
    void inclusionTypesDecideWhichEndsOfTheRangeBelongToIt() {
        // The two rows sit exactly on the two bounds, and their other fields are null or empty, so
        // only the timestamp decides.
        final GenericRecord atFrom = row("from", FROM, null, null, List.of());
        final GenericRecord atTo = row("to", TO, null, null, List.of());
        assertEquals(List.of("from", "to"), matching(filter(IcebergFilter.InclusionType.BOTH, RetrievalFilter.Operator.AND), atFrom, atTo));
        // FROM keeps the lower bound and excludes the upper one; TO at the next line does the
        // reverse.
        assertEquals(List.of("from"), matching(filter(IcebergFilter.InclusionType.FROM, RetrievalFilter.Operator.AND), atFrom, atTo));
        assertEquals(List.of("to"), matching(filter(IcebergFilter.InclusionType.TO, RetrievalFilter.Operator.AND), atFrom, atTo));
        // With NONE both ends are excluded. OR with no field filters still returns nothing, so the
        // operator does not widen the time range.
        assertEquals(List.of(), matching(filter(IcebergFilter.InclusionType.NONE, RetrievalFilter.Operator.OR), atFrom, atTo));
    }
}
