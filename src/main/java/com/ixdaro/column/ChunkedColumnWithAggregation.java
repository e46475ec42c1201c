package com.ixdaro.column;

import com.ixdaro.column.impl.ChunkedColumn;
import com.ixdaro.column.impl.EmptyChunk;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.store.IChunkFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Any kind-of {@link ChunkedColumn} whose associated container type has been determined automatically
 * by a {@link IGenericAggregation}.
 * <p>
 * It does not seem very obvious, but thanks to those objects being serializable, it is still possible
 * to save and load a chunked store containing columns having specified dataTypes not known at compile time.
 */
public class ChunkedColumnWithAggregation<K> extends ChunkedColumn<K> {

	/** Aggregation which created underlying chunks. */
	private transient IGenericAggregation aggregation;

	/** Default constructor. */
	public ChunkedColumnWithAggregation() {
		// Needed for Externalizable. The aggregation stays null until readExternal restores it.
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param aggregation The aggregation.
	 * @param chunkSize The chunk size.
	 * @param isTransient The transient state.
	 * @param allocationSettings The Vector allocation settings if the aggregation produces arrays.
	 */
	public ChunkedColumnWithAggregation(
			final IGenericAggregation aggregation,
			final int chunkSize, final boolean isTransient,
			final IAllocationSettings allocationSettings
	) {
		// The column's data type comes from the aggregation, so the aggregation must not be null.
		super(aggregation.getAggregatedDataType(), chunkSize, isTransient, allocationSettings);
		this.aggregation = aggregation;
	}

	@Override
	protected IChunkFactory<K> getOrCreateChunkFactory() {
		// Created lazily on first use from the aggregation, so the aggregation must be set by
		// then.
		if (this.chunkFactory == null) {
			// This triggers the creation of the buffer bounds and the buffer types which will then be serialized!
			this.chunkFactory = this.aggregation.createChunkFactory(this.isTransient, this.allocationSettings);
		}
		return this.chunkFactory;
	}

	/**
	 * @return The agg that created underlying chunks.
	 */
	public IGenericAggregation getAggregation() {
		return this.aggregation;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The transient modifier only affects default serialization. The aggregation is written
		// explicitly after the parent's state, and readExternal must read it back in the same
		// order.
		out.writeObject(this.aggregation);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.aggregation = (IGenericAggregation) in.readObject();
	}

	/**
	 * Column which does not allocate chunks until
	 * {@link #set(int, java.lang.Object)} is called.
	 *
	 * @param <K>
	 */
	public static class LazyChunkedColumnWithAggregation<K> extends ChunkedColumnWithAggregation<K> {

		public LazyChunkedColumnWithAggregation(IGenericAggregation agg, int chunkSize, boolean isTransient, IAllocationSettings alloc) {
			super(agg, chunkSize, isTransient, alloc);
		}

		/** Needed to be serializable. */
		public LazyChunkedColumnWithAggregation() {
			super();
		}

		/**
		 * No chunk is allocated up front. Slots stay null until the first write fills them.
		 */
		@Override
		protected IChunk<K> allocateChunk() {
			// Do nothing
			return null;
		}

		@Override
		protected IChunk<K> getReadableChunk(final int chunkId) {
			final IChunk<K>[] chunks = this.chunks;
			// Chunk ids past the end of the array and null slots both read as the shared
			// EmptyChunk.
			final IChunk<K> chunk = chunkId < chunks.length ? chunks[chunkId] : EmptyChunk.getSingleton();
			if (chunk != null) {
				return chunk;
			} else {
				return EmptyChunk.getSingleton();
			}
		}

		@Override
		protected IChunk<K> getWritableChunk(final int chunkId) {
			// Cas où l'on veut écrire.
			final IChunk<K>[] chunks = this.chunks;
			// No range check here: a chunk id past the end of the array throws
			// ArrayIndexOutOfBoundsException.
			IChunk<K> chunk = chunks[chunkId];
			if (chunk == null) {
				// cas particulier
				chunks[chunkId] = chunk = getOrCreateChunkFactory().createChunk(getChunkSize());
			}
			return chunk;
		}
	}
}
