package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationBinding;
import com.selsaren.agg.impl.UserDefinedVectorAggregationFeedBinding;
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
 * {@link SerializableUserDefinedAggregateFunction} whose buffers hold vectors: the vectors of a buffer
 * are kept referenced while it is written.
 */
public class SerializableUserDefinedVectorAggregateFunction extends SerializableUserDefinedAggregateFunction {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param key the plugin key of the function
	 * @param bufferTypes the types of the buffer entries
	 * @param contributor contributes a source row to a buffer
	 * @param merger merges a buffer into another one
	 * @param terminator computes the aggregate from a buffer
	 * @param aggregatedType the type of the aggregates
	 */
	public SerializableUserDefinedVectorAggregateFunction(
			final String key,
			final int[] bufferTypes,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int aggregatedType) {
		super(key, bufferTypes, contributor, merger, terminator, aggregatedType);
	}

	@Override
	public IUserDefinedAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		return new AUserDefinedVectorAggregation(sourceIdentifiers, sourceTypes, this, this.bufferTypes, this::terminate, this.outputType) {
			private static final long serialVersionUID = 60000L;

			@Override
			public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
				return new UserDefinedVectorAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunction.this::contribute,
						this.vectorIndexes);
			}

			@Override
			public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
				return new UserDefinedVectorAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						SerializableUserDefinedVectorAggregateFunction.this::merge,
						this.vectorIndexes);
			}
		};
	}

}
