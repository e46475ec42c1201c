/*
 * Each case builds a condition and compares what reWrite or optimize returns: equal and in
 * conditions on one field are merged by intersecting their values under and, by uniting them under
 * or, and the whole and becomes FALSE when no value is left, while conditions on other fields and
 * other comparisons are kept. The last case builds a one-table schema whose id is a nullable int,
 * so optimize can cast the long operands to that type.
 */
package com.ixdaro.database.commons.internal.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.DataTable;
import com.ixdaro.database.api.schema.DataTableField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.store.structure.impl.DatastoreSchema;
import com.ixdaro.type.FieldType;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the merging of the conditions on a same field by {@link ConditionUtils#reWrite}, and by
 * {@link ConditionUtils#optimize} once the operands are cast to the types of their fields.
 */
public class ConditionMergeTest {

	private static final FieldPath DESK = FieldPath.of("desk");

	private static final FieldPath BOOK = FieldPath.of("book");

	@Test
	public void testAndKeepsTheValuesAcceptedByBoth() {
		// Equal A and in A, B share only A, so they become equal A.
		assertEquals(
				BaseConditions.equal(DESK, "A"),
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.equal(DESK, "A"),
						BaseConditions.in(DESK, List.of("A", "B")))));
		// The values kept are those in both lists: A, B, C and B, C, D share B and C.
		assertEquals(
				BaseConditions.in(DESK, List.of("B", "C")),
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.in(DESK, List.of("A", "B", "C")),
						BaseConditions.in(DESK, List.of("B", "C", "D")))));
	}

	@Test
	public void testAndOfDisjointValuesIsFalse() {
		// desk cannot be both A and B, so the whole and is FALSE even with the unrelated book
		// condition.
		assertEquals(
				BaseConditions.FALSE,
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.equal(DESK, "A"),
						BaseConditions.equal(DESK, "B"),
						BaseConditions.equal(BOOK, "X"))));
	}

	@Test
	public void testOrKeepsTheValuesAcceptedByEither() {
		// The union of A and B, C is A, B, C.
		assertEquals(
				BaseConditions.in(DESK, List.of("A", "B", "C")),
				ConditionUtils.reWrite(BaseConditions.or(
						BaseConditions.equal(DESK, "A"),
						BaseConditions.in(DESK, List.of("B", "C")))));
	}

	@Test
	public void testConditionsOnOtherFieldsOrComparisonsAreKept() {
		final ICondition greater = BaseConditions.greater(DESK, "A");
		final ICondition onBook = BaseConditions.equal(BOOK, "X");
		// Only the equal on desk is a candidate for merging; greater on the same field and the
		// condition on book are left as they were.
		final ICondition rewritten = ConditionUtils.reWrite(BaseConditions.and(
				BaseConditions.equal(DESK, "B"),
				greater,
				onBook));

		// The expected and lists the three conditions in the order they were given.
		assertEquals(
				BaseConditions.and(BaseConditions.equal(DESK, "B"), greater, onBook),
				rewritten);
	}

	@Test
	public void testLongOutsideTheIntRangeMatchesNoIntValue() {
		final FieldPath id = FieldPath.of("id");
		// One table, trades, keyed on id, whose only field is a nullable int; the other schema
		// arguments are left empty.
		final DatastoreSchema<DataTable> schema = new DatastoreSchema<>(
				List.of(new DataTable(
						"trades",
						List.of("id"),
						List.of(new DataTableField("id", "trades", FieldType.nullableInt(), false)))),
				List.of(),
				DatabaseId.from("test"),
				Map.of(),
				Map.of());

		// 4294967297L is 2^32 + 1: no int equals it, while 1L equals 1
		assertEquals(
				BaseConditions.FALSE,
				ConditionUtils.optimize(
						BaseConditions.and(BaseConditions.equal(id, 1L), BaseConditions.equal(id, 4294967297L)),
						new DatabaseEntityResolver<>(schema),
						"trades"));
	}
}
