/*
 * Checks that forEachMatchingPoints stops at the first false from its predicate, even when a later
 * sub-index still holds a matching point.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SubPointIntegerArrayDictionaryIndexFromListTest {

	@Test
	void aFalseFromThePredicateEndsTheSearchInEverySubIndex() {
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(2);
		points.map(new int[] { 1, 5 });
		points.map(new int[] { 2, 5 });
		points.map(new int[] { 1, 6 });
		// The sub-point reads the first coordinate, so points 0 ({1, 5}) and 2 ({1, 6}) match the
		// value 1.
		final int[] subPoint = { 0 };
		// Two points a sub-index, so the points of sub-point 1 lie in both
		final SubPointIntegerArrayDictionaryIndexFromList index = new SubPointIntegerArrayDictionaryIndexFromList(
				new SubPointIntegerArrayDictionaryIndex[] { SubPointIntegerArrayDictionaryIndexFromList.buildSubIndex(points, subPoint, 0, 2),
						SubPointIntegerArrayDictionaryIndexFromList.buildSubIndex(points, subPoint, 1, 2) });
		final List<Integer> tested = new ArrayList<>();

		// List.add returns true, so the negation makes the predicate return false on the first
		// point it sees.
		index.forEachMatchingPoints(new int[] { 1 }, point -> !tested.add(point));

		// Point 2 in the second sub-index was never tested, so the stop carried over from one
		// sub-index to the next.
		assertEquals(List.of(0), tested);
	}

}
