package com.ixdaro.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableFunction;

/**
 * User-defined aggregation function with removal support made of serializable functions, see
 * {@link AUserDefinedAggregation#generateFunctionWithRemovalSupport}.
 */
public class SerializableUserDefinedAggregateFunctionWithRemoval extends AUserDefinedAggregateFunctionWithRemoval {

	private static final long serialVersionUID = 60000L;

	/** Contributes a source row to a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

	/** Merges a buffer into another one. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

	/** Removes the contribution of a source row from a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/** Computes the aggregate from a buffer. */
	protected final SerializableFunction<IArrayReader, ?> terminator;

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
	public SerializableUserDefinedAggregateFunctionWithRemoval(
			final String key,
			final int[] bufferTypes,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			final SerializableFunction<IArrayReader, ?> terminator,
			final int aggregatedType) {
		super(key, bufferTypes, aggregatedType);
		this.contributor = contributor;
		this.merger = merger;
		this.decontributor = decontributor;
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
	protected void decontribute(final IArrayReader sources, final IWritableBuffer buffer) {
		this.decontributor.accept(sources, buffer);
	}

	@Override
	protected Object terminate(final IArrayReader buffer) {
		return this.terminator.apply(buffer);
	}

	@Override
	public String description() {
		return "User-defined aggregation function " + this.key + " with removal support";
	}

}
