/*
 * Looks up aggregation functions by key, binds them to rows of values and checks the result after
 * each aggregate and disaggregate call. The array passed to aggregate holds pairs of source row
 * and result row, followed by the number of pairs; disaggregate takes one such pair. With
 * withRemovalSupport the result is a history whose content is the current value.
 */
package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.impl.SumFunctionTest.Values;
import com.selsaren.store.Types;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the SQ_SUM, GROSS_SUM, MIN, MAX and AVG functions, found by their keys as the cube's measures
 * find them.
 */
public class ExtremumAndTransformedSumFunctionTest {

	/**
	 * Creates the aggregation of one source field named f of the given type.
	 */
	private static IAggregation aggregation(final IGenericAggregationFunction function, final int sourceType) {
		return (IAggregation) function.createAggregation(List.of("f"), new int[] {sourceType});
	}

	@Test
	void sumSquaresAndAbsoluteValues() {
		final Values source = new Values(3L, -2L, null);
		final Values squares = new Values((Object) null);
		final Values gross = new Values(0d);
		final IAggregationBinding squareBinding =
				aggregation(IGenericAggregationFunction.getFunction("SQ_SUM"), Types.TYPE_LONG_NULLABLE).bindSource(source, squares);
		final IAggregationBinding grossBinding = aggregation(IGenericAggregationFunction.getFunction("GROSS_SUM"), Types.TYPE_DOUBLE)
				.bindSource(new Values(1.5d, -2.5d), gross);

		// Squares of 3 and -2 give 9 + 4 = 13 and the null row adds nothing; removing row 1 takes
		// its 4 back off, leaving 9.
		squareBinding.aggregate(new int[] {0, 0, 1, 0, 2, 0}, 3);
		assertEquals(13L, squares.read(0));
		squareBinding.disaggregate(1, 0);
		assertEquals(9L, squares.read(0));

		// Absolute values 1.5 and 2.5 sum to 4.
		grossBinding.aggregate(new int[] {0, 0, 1, 0}, 2);
		assertEquals(4d, gross.read(0));
	}

	@Test
	void keepTheExtremaAndRefuseRemovals() {
		final IAggregation max = aggregation(IGenericAggregationFunction.getFunction("MAX"), Types.TYPE_LONG);
		assertEquals(Types.TYPE_LONG_NULLABLE, max.getAggregatedDataType());
		final Values maxima = new Values(null, null);
		final IAggregationBinding binding = max.bindSource(new Values(3L, -2L, 5L, -4L), maxima);
		// Rows 0 to 2 go to result 0, whose maximum of 3, -2 and 5 is 5; row 3 alone goes to
		// result 1.
		binding.aggregate(new int[] {0, 0, 1, 0, 2, 0, 3, 1}, 4);
		assertEquals(5L, maxima.read(0));
		assertEquals(-4L, maxima.read(1));
		assertThrows(UnsupportedOperationException.class, () -> binding.disaggregate(2, 0));

		final Values minima = new Values((Object) null);
		final IAggregationBinding merge = aggregation(IGenericAggregationFunction.getFunction("MIN"), Types.TYPE_STRING)
				.bindAggregates(new Values("b", null, "a"), minima);
		// Merging the partial minima "b", null and "a" gives "a".
		merge.aggregate(new int[] {0, 0, 1, 0, 2, 0}, 3);
		assertEquals("a", minima.read(0));
	}

	@Test
	void removalSupportKeepsHistoriesOfTheValues() {
		final IGenericAggregationFunction min = IGenericAggregationFunction.getFunction("MIN").withRemovalSupport();
		final IAggregation aggregation = aggregation(min, Types.TYPE_DOUBLE);
		final Values histories = new Values(null, null);
		final IAggregationBinding binding = aggregation.bindSource(new Values(2d, 1d, 1d, 3d), histories);
		// Values 2, 1 and 1 go to result 0 and 3 to result 1, so result 0 starts at 1.
		binding.aggregate(new int[] {0, 0, 1, 0, 2, 0, 3, 1}, 4);
		assertEquals(1d, ((IHistory) histories.read(0)).getContent());

		// Removing one 1 keeps the minimum at 1 because the other 1 remains; removing the second
		// raises it to 2.
		binding.disaggregate(1, 0);
		assertEquals(1d, ((IHistory) histories.read(0)).getContent());
		binding.disaggregate(2, 0);
		assertEquals(2d, ((IHistory) histories.read(0)).getContent());

		// Merging result 1, which holds 3, into result 0 and back out leaves the minimum at 2;
		// removing the last value, 2, leaves no content.
		final IAggregationBinding merge = aggregation.bindAggregates(new Values(histories.read(1)), histories);
		merge.aggregate(0, 0);
		merge.disaggregate(0, 0);
		assertEquals(2d, ((IHistory) histories.read(0)).getContent());
		binding.disaggregate(0, 0);
		assertNull(((IHistory) histories.read(0)).getContent());
	}

	@Test
	void averageKeepsTheSumAndCountOfTheValues() {
		final IAggregation aggregation = aggregation(IGenericAggregationFunction.getFunction("AVG").withRemovalSupport(), Types.TYPE_INT);
		assertEquals(Types.TYPE_DOUBLE_NULLABLE, aggregation.getAggregatedDataType());
		final Values histories = new Values(null, null);
		final IAggregationBinding binding = aggregation.bindSource(new Values(3, 4, 8, null), histories);
		// Rows 0, 1 and 3 hold 3, 4 and null, so result 0 averages 3 and 4 to 3.5; row 2 puts 8 in
		// result 1.
		binding.aggregate(new int[] {0, 0, 1, 0, 3, 0, 2, 1}, 4);
		assertEquals(3.5d, ((IHistory) histories.read(0)).getContent());

		// A partial average merged in and out counts its values, not itself
		final IAggregationBinding merge = aggregation.bindAggregates(new Values(histories.read(1)), histories);
		merge.aggregate(0, 0);
		// After the merge, result 0 averages 3, 4 and 8 to 5.
		assertEquals(5d, ((IHistory) histories.read(0)).getContent());
		merge.disaggregate(0, 0);
		binding.disaggregate(0, 0);
		binding.disaggregate(1, 0);
		// Removing the merged part and both remaining values leaves nothing to average.
		assertNull(((IHistory) histories.read(0)).getContent());
	}

}
