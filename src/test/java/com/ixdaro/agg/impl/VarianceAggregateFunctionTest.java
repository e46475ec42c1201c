package com.ixdaro.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.store.Types;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the variance functions and the aggregations they create.
 */
public class VarianceAggregateFunctionTest {

	/** Buffer of boxed values. */
	static class Buffer implements IWritableBuffer {
		final Object[] values;

		Buffer(final Object... values) {
			this.values = values;
		}

		@Override
		public Object read(final int position) {
			return this.values[position];
		}

		@Override
		public void write(final int position, final Object value) {
			this.values[position] = value;
		}

		@Override
		public void writeBoolean(final int position, final boolean value) {
			this.values[position] = value;
		}

		@Override
		public void writeInt(final int position, final int value) {
			this.values[position] = value;
		}

		@Override
		public void writeLong(final int position, final long value) {
			this.values[position] = value;
		}

		@Override
		public void writeDouble(final int position, final double value) {
			this.values[position] = value;
		}

		@Override
		public void writeFloat(final int position, final float value) {
			this.values[position] = value;
		}

		@Override
		public void addLong(final int position, final long addedValue) {
			this.values[position] = readLong(position) + addedValue;
		}

		@Override
		public void addDouble(final int position, final double addedValue) {
			this.values[position] = readDouble(position) + addedValue;
		}
	}

	@Test
	void mergingIntoAnEmptyBufferKeepsTheVariance() {
		final PopulationVarianceAggregateFunction function = new PopulationVarianceAggregateFunction();
		final Buffer partial = new Buffer(0L, 0.0, 0.0);
		function.contribute(new Buffer(2.0), partial);
		function.contribute(new Buffer(4.0), partial);

		final Buffer empty = new Buffer(0L, 0.0, 0.0);
		function.merge(partial, empty);
		assertEquals(1.0, function.terminate(empty));

		// And the other way round: an empty buffer merged into a filled one.
		function.merge(new Buffer(0L, 0.0, 0.0), partial);
		assertEquals(1.0, function.terminate(partial));
	}

	@Test
	void equalAggregationsHaveEqualHashCodes() {
		final PopulationVarianceAggregateFunction function = new PopulationVarianceAggregateFunction();
		final IUserDefinedAggregation first = function.createAggregation(List.of("price"), new int[] { Types.TYPE_DOUBLE });
		final IUserDefinedAggregation second = function.createAggregation(List.of("price"), new int[] { Types.TYPE_DOUBLE });

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}
}
