/*
 * Checks that the population variance survives a merge with an empty buffer in either direction,
 * and that two aggregations created from the same field and type are equal and hash alike.
 */
package com.ixdaro.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.impl.SumFunctionTest.Values;
import com.selsaren.store.Types;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the variance functions and the aggregations they create.
 */
public class VarianceAggregateFunctionTest {

	@Test
	void mergingIntoAnEmptyBufferKeepsTheVariance() {
		final PopulationVarianceAggregateFunction function = new PopulationVarianceAggregateFunction();
		// The variance of 2 and 4 is 1: the mean is 3, each value lies 1 from it, so the squared
		// deviations average to 1.
		final Values partial = new Values(0L, 0.0, 0.0);
		function.contribute(new Values(2.0), partial);
		function.contribute(new Values(4.0), partial);

		final Values empty = new Values(0L, 0.0, 0.0);
		function.merge(partial, empty);
		assertEquals(1.0, function.terminate(empty));

		// And the other way round: an empty buffer merged into a filled one.
		function.merge(new Values(0L, 0.0, 0.0), partial);
		// Merging an empty buffer into the filled one must leave its content unchanged, so the
		// variance is still 1.
		assertEquals(1.0, function.terminate(partial));
	}

	@Test
	void equalAggregationsHaveEqualHashCodes() {
		final PopulationVarianceAggregateFunction function = new PopulationVarianceAggregateFunction();
		// The two int arrays are separate instances, so the equality below holds only if it does
		// not compare them by reference.
		final IUserDefinedAggregation first = function.createAggregation(List.of("price"), new int[] { Types.TYPE_DOUBLE });
		final IUserDefinedAggregation second = function.createAggregation(List.of("price"), new int[] { Types.TYPE_DOUBLE });

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}
}
