package com.ixdaro.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;

/**
 * User-defined aggregation function made of serializable functions, see
 * {@link AUserDefinedAggregation#generateFunction}.
 */
public class SerializableUserDefinedAggregateFunction extends AUserDefinedAggregateFunction {

	private static final long serialVersionUID = 60000L;

	/** Contributes a source row to a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

	/** Merges a buffer into another one. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

	/** Computes the aggregate from a buffer. */
	protected final SerializableFunction<IArrayReader, ?> terminator;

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
	public SerializableUserDefinedAggregateFunction(
			final String key,
			final int[] bufferTypes,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int aggregatedType) {
		super(key, bufferTypes, aggregatedType);
		this.contributor = contributor;
		this.merger = merger;
		this.terminator = terminator;
	}

	@Override
	protected void contribute(final IArrayReader sources, final IWritableBuffer buffer) {
		this.contributor.accept(sources, buffer);
	}

	@Override
	protected void merge(final IArrayReader source, final IWritableBuffer buffer) {
		this.merger.accept(source, buffer);
	}

	@Override
	protected Object terminate(final IArrayReader buffer) {
		return this.terminator.apply(buffer);
	}

	@Override
	public String description() {
		return "User-defined aggregation function " + this.key;
	}

}
