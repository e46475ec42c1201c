package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.Types;

import java.util.List;
import java.util.stream.IntStream;

/**
 * Abstract base class for user-defined aggregations whose aggregate buffer contains vectors.
 *
 */
public abstract class AUserDefinedVectorAggregation extends AUserDefinedAggregation {

	/** The indexes of each vector field in the aggregate buffer. */
	protected final int[] vectorIndexes;

	/**
	 * Constructor.
	 *
	 * @param fieldNames        The UD fields.
	 * @param sourceTypes       The UD field types.
	 * @param aggregateFunction The aggregate function.
	 * @param bufferTypes       The value types for each entry of the aggregate buffer.
	 * @param terminateFunction The function to call to terminate the aggregation.
	 * @param aggregatedType    The type of the aggregate.
	 */
	protected AUserDefinedVectorAggregation(
			final List<String> fieldNames,
			final int[] sourceTypes,
			final IUserDefinedAggregateFunction aggregateFunction,
			final int[] bufferTypes,
			final SerializableFunction<IArrayReader, ?> terminateFunction,
			final int aggregatedType) {
		super(
				fieldNames,
				sourceTypes,
				aggregateFunction,
				bufferTypes,
				terminateFunction,
				aggregatedType);
		// Positions of the array-typed buffer entries, in order. If entries 1 and 3 are array
		// types, this is {1, 3}; it is empty when none are.
		this.vectorIndexes = IntStream.range(0, bufferTypes.length)
				.filter(index -> Types.isArray(bufferTypes[index]))
				.toArray();
	}
}
