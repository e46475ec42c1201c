package com.ixdaro.database.commons.internal.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the merging of the conditions on a same field by {@link ConditionUtils#reWrite}. */
public class ConditionMergeTest {

	private static final FieldPath DESK = FieldPath.of("desk");

	private static final FieldPath BOOK = FieldPath.of("book");

	@Test
	public void testAndKeepsTheValuesAcceptedByBoth() {
		assertEquals(
				BaseConditions.equal(DESK, "A"),
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.equal(DESK, "A"),
						BaseConditions.in(DESK, List.of("A", "B")))));
		assertEquals(
				BaseConditions.in(DESK, List.of("B", "C")),
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.in(DESK, List.of("A", "B", "C")),
						BaseConditions.in(DESK, List.of("B", "C", "D")))));
	}

	@Test
	public void testAndOfDisjointValuesIsFalse() {
		assertEquals(
				BaseConditions.FALSE,
				ConditionUtils.reWrite(BaseConditions.and(
						BaseConditions.equal(DESK, "A"),
						BaseConditions.equal(DESK, "B"),
						BaseConditions.equal(BOOK, "X"))));
	}

	@Test
	public void testOrKeepsTheValuesAcceptedByEither() {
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
		final ICondition rewritten = ConditionUtils.reWrite(BaseConditions.and(
				BaseConditions.equal(DESK, "B"),
				greater,
				onBook));

		assertEquals(
				BaseConditions.and(BaseConditions.equal(DESK, "B"), greater, onBook),
				rewritten);
	}
}
