/*
 * Checks the aggregation functions found under the keys LONG and SHORT, which sum only the source
 * values of one sign. Each test looks a function up by key, binds it either to raw source rows or
 * to partial sums, drives aggregate, disaggregate and copy on the binding, and reads the
 * destination buffer back.
 */
package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.impl.SumFunctionTest.Values;
import com.selsaren.store.Types;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the LONG and SHORT functions, found by their keys, as the re-aggregation of the SQL
 * connector finds them.
 */
public class SignedSumFunctionTest {

	private static IAggregation aggregation(final String key, final int sourceType) {
		// One source type is given per field name, and here there is a single field "f".
		return (IAggregation) IGenericAggregationFunction.getFunction(key).createAggregation(List.of("f"), new int[] {sourceType});
	}

	@Test
	void sumOnlyTheValuesOfTheirSign() {
		final Values source = new Values(3L, -2L, 5L, -4L);
		final Values longs = new Values(0L);
		final Values shorts = new Values(0L);
		final IAggregationBinding longBinding = aggregation("LONG", Types.TYPE_LONG).bindSource(source, longs);
		final IAggregationBinding shortBinding = aggregation("SHORT", Types.TYPE_LONG).bindSource(source, shorts);

		// The array holds pairs of source row and destination row, so all four source rows fold
		// into destination 0: LONG gives 3 + 5 = 8 and SHORT gives -2 + -4 = -6.
		longBinding.aggregate(new int[] {0, 0, 1, 0, 2, 0, 3, 0}, 4);
		shortBinding.aggregate(new int[] {0, 0, 1, 0, 2, 0, 3, 0}, 4);
		assertEquals(8L, longs.read(0));
		assertEquals(-6L, shorts.read(0));

		// Removing source row 2, which holds 5, takes LONG from 8 back to 3 and leaves SHORT
		// unchanged, because 5 never entered it.
		longBinding.disaggregate(2, 0);
		shortBinding.disaggregate(2, 0);
		assertEquals(3L, longs.read(0));
		assertEquals(-6L, shorts.read(0));
	}

	@Test
	void skipsNullsCountsTheOtherSignAsZeroAndMergesPartialSums() {
		final IAggregation shortSum = aggregation("SHORT", Types.TYPE_DOUBLE_NULLABLE);
		assertEquals(Types.TYPE_DOUBLE_NULLABLE, shortSum.getAggregatedDataType());
		final Values sums = new Values(null, null);
		final IAggregationBinding binding = shortSum.bindSource(new Values(null, 2.5d, -1.5d), sums);
		// Row 0 is null and is skipped, and 2.5 adds zero to SHORT, so destination 0 reads 0 and
		// not null; row 2 sends -1.5 to destination 1.
		binding.aggregate(new int[] {0, 0, 1, 0, 2, 1}, 3);
		assertEquals(0d, sums.read(0));
		assertEquals(-1.5d, sums.read(1));

		final IAggregationBinding merge = shortSum.bindAggregates(new Values(-1.5d, -2d), sums);
		// Copy then aggregate merges two partial sums: -1.5 + -2 = -3.5.
		merge.copy(0, 0);
		merge.aggregate(1, 0);
		assertEquals(-3.5d, sums.read(0));
	}

}
