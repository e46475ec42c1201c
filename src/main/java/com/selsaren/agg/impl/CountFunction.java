/*
 * Counts contributions per destination slot and produces a long whatever the source type.
 * createAggregation picks a nullable or a plain aggregation from the source type, and both
 * allocate long chunks pre-filled with zero so counts can be incremented in place. Source bindings
 * add or subtract one per row, and the nullable one skips null source slots. Aggregate bindings
 * merge partial counts by summing them with the long sum bindings.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;

/**
 * Implementation of {@link com.selsaren.agg.IAggregationFunction}.
 * <p>
 * Simple implementation of a {@link AAggregationFunction} which counts the number of values aggregated.
 *
 * @see com.selsaren.agg.IAggregationFunction
 */
public class CountFunction extends AAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "COUNT";

	public CountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// The result type does not depend on the source type, so counting any field gives
		// TYPE_LONG.
		return Types.TYPE_LONG;
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		// Nullable sources need a binding that reads the source so it can skip nulls; plain
		// sources are counted without reading them.
		if (Types.isNullable(sourceType)) {
			return new CountAggregationNullable(fieldName, this, sourceType);
		} else {
			return new CountAggregation(fieldName, this, sourceType);
		}
	}

	/**
	 * Count aggregation.
	 *
	 */
	protected static class CountAggregation extends AAggregation<CountFunction> {
		public CountAggregation(final String fieldName, final CountFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					sourceType,
					Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The lambda ignores its allocator and settings arguments and allocates from
			// Chunks.allocator for the same transient flag.
			return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, chunkSize) -> {
				final IChunkLong chunk = Chunks.allocator(isTransient).allocateChunkLong(chunkSize, false);
				// Zero-filling is needed because addLong increments the stored value; a fresh slot
				// aggregated three times then reads 3.
				chunk.fill(0L);
				return chunk;
			});
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader sourceReader, final IArrayWriter aggregatesWriter) {
			// The source reader is not passed on, because a plain count only tracks how many rows
			// reach each slot, never their values.
			return new CountBinding(aggregatesWriter);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader aggregatesReader, final IArrayWriter aggregatesWriter) {
			// Merging counted aggregates adds their counts, so partial counts 3 and 4 merge into
			// 7, which is why a long sum binding does the work.
			return new SumFunction.SumBindingLong(aggregatesReader, aggregatesWriter);
		}
	}

	/**
	 * Nullable count aggregation.
	 *
	 */
	protected static class CountAggregationNullable extends AAggregation<CountFunction> {
		public CountAggregationNullable(final String fieldName, final CountFunction aggFun, final int sourceType) {
			super(
					fieldName,
					aggFun,
					sourceType,
					Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return new ChunkFactory<>(isTransient, allocationSettings, (allocator, settings, chunkSize) -> {
				final IChunkLong chunk = Chunks.allocator(isTransient).allocateChunkLong(chunkSize, false);
				chunk.fill(0L);
				return chunk;
			});
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader sourceReader, final IArrayWriter aggregatesWriter) {
			// This binding keeps the source reader so it can test each row for null.
			return new CountBindingNullable(sourceReader, aggregatesWriter);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader aggregatesReader, final IArrayWriter aggregatesWriter) {
			// Partial counts are merged by summing, through the nullable long sum binding.
			return new SumFunction.SumBindingLongNullable(aggregatesReader, aggregatesWriter);
		}
	}

	/**
	 * Binding for a count aggregation function.
	 *
	 */
	public static class CountBinding implements IAggregationBinding {
		/** Destination facility of the aggregation operation */
		protected final IArrayWriter output;

		protected CountBinding(final IArrayWriter output) {
			this.output = output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			// The from position is unused; each call adds one to the destination count.
			output.addLong(to, 1L);
		}

		@Override
		public void aggregate(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				// mapping holds pairs, and only the second entry of each pair, the destination, is
				// read; for i = 2 that is mapping[5].
				final int to = mapping[(i << 1) + 1];

				output.addLong(to, 1L);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Removing a contribution undoes one aggregate, so a count of 5 becomes 4.
			output.addLong(to, -1L);
		}

		@Override
		public void copy(int from, int to) {
			// Copy overwrites instead of adding, so a slot copied into counts exactly one row
			// whatever it held before.
			output.writeLong(to, 1L);
		}

		@Override
		public void copy(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				final int to = mapping[(i << 1) + 1];

				// Same overwrite as the single copy, applied to the destination entry of each
				// pair.
				output.writeLong(to, 1L);
			}
		}
	}

	/**
	 * Binding for counting not null values.
	 *
	 */
	protected static class CountBindingNullable implements IAggregationBinding {
		/** Destination facility of the aggregation operation */
		protected final IArrayWriter output;

		/** Source of the aggregation operation */
		protected final IArrayReader source;

		protected CountBindingNullable(final IArrayReader source, final IArrayWriter output) {
			this.output = output;
			this.source = source;
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Null source slots leave the count unchanged, so a slot fed the values 1, null and 2
			// ends at 2.
			if (!source.isNull(from)) {
				output.addLong(to, 1L);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Mirrors aggregate: a null row was never counted, so removing it subtracts nothing.
			if (!source.isNull(from)) {
				output.addLong(to, -1L);
			}
		}

		@Override
		public void copy(int from, int to) {
			// A copied null row gives 0, and any other row gives 1.
			output.writeLong(to, source.isNull(from) ? 0L : 1L);
		}
	}

}
