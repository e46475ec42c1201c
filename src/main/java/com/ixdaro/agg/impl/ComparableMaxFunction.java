package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.impl.AAggregation;
import com.selsaren.agg.impl.AAggregationBinding;
import com.selsaren.agg.impl.AAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableArray;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * Aggregation function computing the maximum value between all binded non-null objects which implement the {@link Comparable} interface.
 */
@QuartetPluginValue(intf = IGenericAggregationFunction.class)
public class ComparableMaxFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 600L;

	/**
	 * Constructor.
	 */
	public ComparableMaxFunction() {
		super("COMPARABLE_MAX");
	}

	@Override
	protected int getAggregatedType(final int sourceType) {
		// No support for dictionaries, booleans and array types
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		// Booleans and every array type are rejected; any other source is aggregated as a plain
		// object.
		switch (ExtendedContentType.fromType(sourceType)) {
		case BOOLEAN:
		case BOOLEAN_ARRAY:
		case INTEGER_ARRAY:
		case LONG_ARRAY:
		case FLOAT_ARRAY:
		case DOUBLE_ARRAY:
		case STRING_ARRAY:
		case OBJECT_ARRAY:
			throw unsupportedSourceType(sourceType);
		default:
			return Types.TYPE_OBJECT;
		}
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		// getAggregatedType throws for unsupported sources, so the error surfaces when the
		// aggregation is created.
		return new ArgMaxAggregation(fieldName, this, inputDataType, getAggregatedType(inputDataType));
	}

	/** Uses the name of the plugin as its key. */
	@Override
	public Object key() {
		// The key is the plugin name, "COMPARABLE_MAX".
		return name;
	}

	@SuppressWarnings("unchecked")
	private static Comparable<Object> asComparable(Object o) {
		// The cast is unchecked; values that are not mutually comparable only fail later, inside
		// compareTo, with a ClassCastException.
		return (Comparable<Object>) o;
	}

	/**
	 * The {@link IAggregation} of the {@link ComparableMaxFunction}.
	 */
	protected static class ArgMaxAggregation extends AAggregation<ComparableMaxFunction> {


		/**
		 * Constructor.
		 *
		 * @param id the aggregation id
		 * @param aggFun the aggregation function
		 * @param inputType the inputed value data type
		 * @param aggregatedType the outputed value data type
		 */
		public ArgMaxAggregation(String id, ComparableMaxFunction aggFun, int inputType, int aggregatedType) {
			super(id, aggFun, inputType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// The binding must read the current maximum back, so destination must be an
			// IWritableArray or the cast throws.
			return new ArgMaxBinding(source, (IWritableArray) destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// A maximum of maximums is the overall maximum, so aggregates reuse the same binding
			// as sources.
			return new ArgMaxBinding(source, (IWritableArray) destination);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(
				final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			// Output chunks hold objects, matching the TYPE_OBJECT aggregated type.
			return new ChunkFactory<>(
					isTransient,
					allocationSettings,
					(allocator, settings, chunkSize) ->
							allocator.allocateChunkObject(chunkSize));
		}
	}

	/**
	 * Bridge between source chunk(s) and aggregated chunk(s).
	 *
	 * @see IAggregationBinding
	 */
	public static class ArgMaxBinding extends AAggregationBinding {

		/** The input array. */
		protected final IArrayReader input;
		/** The output array. */
		protected final IWritableArray output;

		/**
		 * Constructor.
		 *
		 * @param input  input array.
		 * @param output output array.
		 */
		protected ArgMaxBinding(final IArrayReader input, final IWritableArray output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Copies the raw value, null included.
			output.write(to, input.read(from));
		}

		@Override
		public void aggregate(int from, int to) {
			// Null inputs never change the result; a null output means no value yet, so the first
			// non-null input is stored.
			if (input.isNull(from)) {
				return;
			}
			final Comparable<Object> in = asComparable(input.read(from));
			if (output.isNull(to)) {
				output.write(to, in);
			} else {
				final Comparable<Object> out = asComparable(output.read(to));
				// Only a strictly greater value replaces the current one, so ties keep the value
				// already stored.
				if (in.compareTo(out) > 0) {
					output.write(to, in);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// A removed maximum cannot be undone without the other values, so removal always
			// fails.
			throw new UnsupportedOperationException(
					"COMPARABLE_MAX aggregation function is append-only, it does not support removals and disaggregation.");
		}
	}
}
