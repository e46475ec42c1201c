package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationWithRemovalFeedBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ColumnsReaderWithCursor;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;

import java.util.List;

/**
 * {@link SerializableUserDefinedAggregateFunctionWithRemoval} whose buffers hold vectors: the vectors
 * of a buffer are kept referenced while it is written.
 */
public class SerializableUserDefinedVectorAggregateFunctionWithRemoval extends SerializableUserDefinedAggregateFunctionWithRemoval {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param key the plugin key of the function
	 * @param bufferTypes the types of the buffer entries
	 * @param contributor contributes a source row to a buffer
	 * @param merger merges a buffer into another one
	 * @param decontributor removes the contribution of a source row from a buffer
	 * @param terminator computes the aggregate from a buffer
	 * @param aggregatedType the type of the aggregates
	 */
	public SerializableUserDefinedVectorAggregateFunctionWithRemoval(
			final String key,
			final int[] bufferTypes,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int aggregatedType) {
		super(key, bufferTypes, contributor, merger, decontributor, terminator, aggregatedType);
	}

	@Override
	public IUserDefinedAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		return new AUserDefinedVectorAggregation(sourceIdentifiers, sourceTypes, this, this.bufferTypes, this::terminate, this.outputType) {
			private static final long serialVersionUID = 60000L;

			@Override
			public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
				return new UserDefinedVectorAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this::contribute,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this::decontribute,
						this.vectorIndexes);
			}

			@Override
			public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
				return new UserDefinedVectorAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunctionWithRemoval.this::merge,
						this.vectorIndexes);
			}
		};
	}

}
