package com.selsaren.chunk.impl;

import com.selsaren.chunk.ICanCollectVectors;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.util.function.IntPredicate;

/**
 * A chunk reading and writing the rows of a dense chunk through a row mapping: row {@code r} of this chunk is
 * position {@code mapping.get(r)} of the underlying chunk.
 *
 * @param <K> the type of the values
 * @param <C> the type of the underlying chunk
 */
public class SparseChunk<K, C extends IChunk<K>> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The dense chunk holding the values */
	protected final C underlying;

	/** The mapping of the rows of this chunk to the positions of the underlying chunk */
	protected final IRowMapping mapping;

	/**
	 * Constructor.
	 *
	 * @param underlying the dense chunk holding the values
	 * @param mapping the mapping of the rows of this chunk to the positions of the underlying chunk
	 */
	public SparseChunk(final C underlying, final IRowMapping mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/**
	 * @return the dense chunk holding the values
	 */
	public C getUnderlying() {
		return this.underlying;
	}

	@Override
	public int getBindingType() {
		return this.underlying.getBindingType();
	}

	@Override
	public boolean isPrimitive() {
		return this.underlying.isPrimitive();
	}

	@Override
	public boolean isDead() {
		return this.underlying.isDead();
	}

	@Override
	public int capacity() {
		return this.mapping.size();
	}

	@Override
	public boolean isNull(final int row) {
		return this.underlying.isNull(this.mapping.get(row));
	}

	@Override
	public K read(final int row) {
		return this.underlying.read(this.mapping.get(row));
	}

	@Override
	public boolean readBoolean(final int row) {
		return this.underlying.readBoolean(this.mapping.get(row));
	}

	@Override
	public int readInt(final int row) {
		return this.underlying.readInt(this.mapping.get(row));
	}

	@Override
	public long readLong(final int row) {
		return this.underlying.readLong(this.mapping.get(row));
	}

	@Override
	public double readDouble(final int row) {
		return this.underlying.readDouble(this.mapping.get(row));
	}

	@Override
	public float readFloat(final int row) {
		return this.underlying.readFloat(this.mapping.get(row));
	}

	@Override
	public void write(final int row, final Object value) {
		this.underlying.write(this.mapping.get(row), value);
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		this.underlying.writeBoolean(this.mapping.get(row), value);
	}

	@Override
	public void writeInt(final int row, final int value) {
		this.underlying.writeInt(this.mapping.get(row), value);
	}

	@Override
	public void writeLong(final int row, final long value) {
		this.underlying.writeLong(this.mapping.get(row), value);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.underlying.writeDouble(this.mapping.get(row), value);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		this.underlying.writeFloat(this.mapping.get(row), value);
	}

	@Override
	public void freeRow(final int row) {
		this.underlying.freeRow(this.mapping.get(row));
	}

	@Override
	public void reset() {
		this.underlying.reset();
	}

	@Override
	public Runnable destroy() {
		// The mapping is shared by the chunks of a chunk set, so only the underlying chunk goes.
		return this.underlying.destroy();
	}

	@Override
	public IChunk<K> compress(final IRowMapping rowMapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<K> defaultChunkCreator) {
		if (rowMapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(rowMapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * @return whether the underlying chunk can collect its vectors
	 */
	public boolean canCollectVectors() {
		return this.underlying instanceof ICanCollectVectors
				&& ((ICanCollectVectors<?>) this.underlying).canCollectVectors();
	}

	/**
	 * Collects the vectors of the rows not matching a predicate, in the underlying chunk.
	 *
	 * @param notPredicate the predicate of the rows whose vectors are kept
	 * @param rowMapping a mapping applied to the rows before the mapping of this chunk, null for the identity
	 * @param maxRowId the number of rows to look at
	 */
	public void collectVectors(final IntPredicate notPredicate, final IRowMapping rowMapping, final int maxRowId) {
		if (!canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + this.underlying);
		}
		// Rows are given in the rows of this chunk, so they are translated before the underlying
		// chunk collects them.
		final IRowMapping translated = rowMapping == null ? this.mapping : new ComposedRowMapping(rowMapping, this.mapping);
		((ICanCollectVectors<?>) this.underlying).collectVectors(notPredicate, translated, maxRowId);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withChildren(new IMemoryStatistic[] { this.underlying.getMemoryStatistic() })
				.withAttribute("chunkId", getChunkId())
				.build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The chunk id and the two references.
		return 3L * Long.BYTES;
	}

	/**
	 * A mapping applying a first mapping, then a second.
	 */
	protected static class ComposedRowMapping implements IRowMapping {

		/** The mapping applied first */
		protected final IRowMapping first;
		/** The mapping applied to the result of the first */
		protected final IRowMapping second;

		/**
		 * Constructor.
		 *
		 * @param first the mapping applied first
		 * @param second the mapping applied to the result of the first
		 */
		protected ComposedRowMapping(final IRowMapping first, final IRowMapping second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public int get(final int row) {
			return this.second.get(this.first.get(row));
		}

		@Override
		public int getOrDefault(final int row, final int defaultValue) {
			final int middle = this.first.getOrDefault(row, -1);
			return middle < 0 ? defaultValue : this.second.getOrDefault(middle, defaultValue);
		}

		@Override
		public int size() {
			return this.first.size();
		}

		@Override
		public Runnable destroy() {
			// Both mappings belong to their owners.
			return () -> {};
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return this.first.getMemoryStatistic();
		}

	}

}
