/*
 * Checks the bindings of the sum function on nullable longs, doubles and nullable ints, and its
 * refusal of sources it cannot sum. The nested Values buffer holds boxed objects, so each test can
 * tell a null slot from a zero and see the boxed type that the function writes. Each test creates
 * an aggregation for a type, binds it to a source or partial buffer and a destination buffer, then
 * calls aggregate, disaggregate and copy in turn and reads the slots back.
 */
package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.store.Types;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the bindings of the {@link SumFunction}.
 */
public class SumFunctionTest {

	/** Array of boxed values, null for an empty position. */
	public static class Values implements IWritableBuffer {
		/**
		 * Slots are written in place, so a test reads the results straight from the array it
		 * passed in.
		 */
		final Object[] values;

		public Values(final Object... values) {
			this.values = values;
		}

		@Override
		public boolean isNull(final int position) {
			return this.values[position] == null;
		}

		@Override
		public Object read(final int position) {
			return this.values[position];
		}

		@Override
		public boolean readBoolean(final int position) {
			return (Boolean) this.values[position];
		}

		@Override
		public int readInt(final int position) {
			return (Integer) this.values[position];
		}

		@Override
		public long readLong(final int position) {
			// A null slot reads as 0 here, which lets addLong start a fresh sum from an empty
			// slot.
			return this.values[position] == null ? 0L : (Long) this.values[position];
		}

		@Override
		public double readDouble(final int position) {
			// As with longs, a null slot reads as 0 for doubles, which is what addDouble builds
			// on.
			return this.values[position] == null ? 0d : (Double) this.values[position];
		}

		@Override
		public float readFloat(final int position) {
			return (Float) this.values[position];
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
			// The sum is boxed back as a Long, so the slot keeps the type the tests compare
			// against.
			this.values[position] = readLong(position) + addedValue;
		}

		@Override
		public void addInt(final int position, final int addedValue) {
			this.values[position] = readInt(position) + addedValue;
		}

		@Override
		public void addDouble(final int position, final double addedValue) {
			this.values[position] = readDouble(position) + addedValue;
		}

		@Override
		public void addFloat(final int position, final float addedValue) {
			this.values[position] = readFloat(position) + addedValue;
		}
	}

	@Test
	void nullableSumSkipsNullsAndStartsFromTheFirstValue() {
		// The single-field form of createAggregation; the nullable source type is kept as the
		// aggregated type.
		final IAggregation aggregation = new SumFunction().createAggregation("f", Types.TYPE_LONG_NULLABLE);
		assertEquals(Types.TYPE_LONG_NULLABLE, aggregation.getAggregatedDataType());
		final Values source = new Values(5L, null, 7L, null);
		final Values sums = new Values(null, null);
		final IAggregationBinding binding = aggregation.bindSource(source, sums);

		// Source rows 0 to 2 go to destination 0 and row 3 to destination 1: 5 + null + 7 gives
		// 12, and destination 1 stays null because only a null reached it.
		binding.aggregate(new int[] {0, 0, 1, 0, 2, 0, 3, 1}, 4);
		// Comparing through a list checks that the slot holds a boxed Long and not some other
		// number type.
		assertEquals(List.of(12L), Arrays.asList(sums.values).subList(0, 1));
		assertNull(sums.read(1));

		binding.disaggregate(0, 0);
		// Removing row 0 takes 12 to 7, and removing the null row 1 changes nothing.
		binding.disaggregate(1, 0);
		assertEquals(7L, sums.read(0));

		// Copying the null row 3 overwrites destination 0 with null rather than adding to it.
		binding.copy(3, 0);
		assertNull(sums.read(0));
	}

	@Test
	void mergesPartialDoubleSums() {
		final IAggregation aggregation = new SumFunction().createAggregation("f", Types.TYPE_DOUBLE);
		final Values partials = new Values(1.5d, 2.25d);
		final Values sums = new Values(0d);
		final IAggregationBinding binding = aggregation.bindAggregates(partials, sums);

		// Binding to partial sums: copy sets 1.5, aggregate adds 2.25 to make 3.75, and
		// disaggregate removes 1.5 again, leaving 2.25.
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		assertEquals(3.75d, sums.read(0));
		binding.disaggregate(0, 0);
		assertEquals(2.25d, sums.read(0));
	}

	@Test
	void sumsNullableIntsAsInts() {
		final IAggregation ints = new SumFunction().createAggregation("f", Types.TYPE_INT_NULLABLE);
		assertEquals(Types.TYPE_INT_NULLABLE, ints.getAggregatedDataType());
		final Values sums = new Values((Object) null);
		final IAggregationBinding binding = ints.bindSource(new Values(3, null, 4), sums);
		// 3 + null + 4 gives 7, stored as an Integer, since the test expects an int sum and not a
		// widened long.
		binding.aggregate(new int[] {0, 0, 1, 0, 2, 0}, 3);
		assertEquals(7, sums.read(0));
		binding.disaggregate(0, 0);
		assertEquals(4, sums.read(0));
	}

	@Test
	void rejectsNonNumericSources() {
		// A string source is refused with the framework exception, while two fields are refused
		// with IllegalArgumentException.
		assertThrows(IxdaRoRuntimeException.class, () -> new SumFunction().createAggregation("f", Types.TYPE_STRING));
		assertThrows(IllegalArgumentException.class,
				() -> new SumFunction().createAggregation(List.of("a", "b"), new int[] {Types.TYPE_LONG, Types.TYPE_LONG}));
	}

}
