/*
 * Builds the aggregation for a source field, picking one of two variants from the source type.
 * getAggregatedType both checks the type and chooses the result: Integer and Long sources give
 * TYPE_LONG, and Object and String sources give TYPE_OBJECT. createAggregation calls it first, so
 * an unsupported type throws before anything is built. The long variant stores results in long
 * chunks and the object variant in object chunks, and each uses one binding class for both source
 * rows and already aggregated rows.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/**
 * Aggregation function registered under the {@value #PLUGIN_KEY} key.
 * <p>
 * Supported source types: Integer, Long, Object and String.
 * Aggregated type: Long for Integer and Long sources, Object otherwise.
 * 
 */
public class TimestampFunction extends AAggregationFunction {
	private static final long serialVersionUID = 60000L;

	/**
	 * Returned by key() and passed to the superclass constructor, so both report the same key.
	 */
	public static final String PLUGIN_KEY = "TIMESTAMP";

	/**
	 * Variant for Integer and Long sources, whose result type, chunk factory and bindings are all
	 * long based.
	 */
	protected static class TimestampAggregationLong extends AAggregation<TimestampFunction> {
		public TimestampAggregationLong(String sourceFieldName,
				TimestampFunction aggregationFunction,
				int sourceFieldType) {
			super(sourceFieldName, aggregationFunction, sourceFieldType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isDelta, IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isDelta, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new TimestampBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new TimestampBindingLong(source, destination);
		}
	}

	/**
	 * Variant for Object and String sources, whose result type and chunks are object based.
	 */
	protected static class TimestampAggregation extends AAggregation<TimestampFunction> {

		public TimestampAggregation(String sourceFieldName,
				TimestampFunction aggregationFunction,
				int sourceFieldType) {
			super(sourceFieldName, aggregationFunction, sourceFieldType, Types.TYPE_OBJECT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isDelta, IAllocationSettings allocationSettings) {
			return ChunkFactories.objectChunkFactory(isDelta, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new TimestampBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new TimestampBinding(source, destination);
		}
	}

	/**
	 * Constructor.
	 */
	public TimestampFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionary types are rejected before any other test, and primitive nullable types next,
		// so neither can reach the switch.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		} else if (Types.isPrimitive(sourceType) && Types.isNullable(sourceType))
			// primitive nullable types are not supported
			throw unsupportedSourceType(sourceType);
		// For example, an INTEGER source widens to TYPE_LONG, while STRING maps to TYPE_OBJECT.
		switch (ExtendedContentType.fromType(sourceType)) {
		case INTEGER:
		case LONG:
			return Types.TYPE_LONG;
		case OBJECT:
		case STRING:
			return Types.TYPE_OBJECT;
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(String source, int sourceType) {
		int aggregatedType = getAggregatedType(sourceType);
		// The aggregated type, not the source type, picks the variant, so an Integer source gives
		// TYPE_LONG and takes the long branch.
		ExtendedContentType sourceExt = ExtendedContentType.fromType(aggregatedType);
		if (sourceExt == ExtendedContentType.LONG) {
			return new TimestampAggregationLong(source, this, sourceType);
		}
		// Only Object and String sources get here, since every other type has already thrown in
		// getAggregatedType.
		return new TimestampAggregation(source, this, sourceType);
	}

}
