package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.VectorFinalizer;

import java.util.Objects;
import java.util.function.IntPredicate;

/**
 * A chunk whose size is specified at construction time, that always returns the same vector.
 * <p>
 * Writing to this chunk is not supported.
 *
 *
 */
public class ChunkSingleVector extends AChunk<IVector> implements IChunkSingleValue<IVector>, IVectorChunk {

	/** The value. */
	protected IVector value;

	/** The chunk size. */
	protected int size;

	/** The destroy action */
	protected final Runnable destroyAction;

	/**
	 * Constructor.
	 * 
	 * @param size The chunk size
	 * @param value The value
	 * @param isTransient When false and the value is not null, a reference on the vector is acquired and
	 *        released when the chunk is destroyed.
	 */
	public ChunkSingleVector(int size, IVector value, boolean isTransient) {
		this.value = value;
		this.size = size;
		
		// A transient chunk or a null value holds no reference, so destroying it has nothing to
		// release.
		if (isTransient || value == null)  {
			this.destroyAction = ActiveCollector.EMPTY_CLEANER;
		}
		else {
			((IReleasableVector) value).acquireReference();
			// The reference acquired just above is released by the action registered here, which
			// destroy() also returns.
			this.destroyAction = VectorFinalizer.register(this, destroyer(this.value));
		}
	}

	@Override
	public void write(int position, Object value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	@Override
	public void writeFromCell(int row, IReadableCell cell) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		cell.write(read(position));

	}

	@Override
	public int capacity() {
		return this.size;
	}

	@Override
	public IVector read(int position) {
		return this.value;
	}

	@Override
	public IVector readVector(int row) {
		return this.value;
	}

	@Override
	public void collectVectors(IntPredicate notPredicate, final IRowMapping rowMapping, final int maxRowId) {
		// One vector backs every row, so it is collected once, on the first row in [0, maxRowId)
		// that fails notPredicate; a null value or a maxRowId of 0 collects nothing.
		if (this.value != null) {
			// collect the value as soon as one row does not match the predicate
			for (int row = 0; row < maxRowId; row++) {
				if (!notPredicate.test(row)) {
					((IReleasableVector) this.value).collect();
					return;
				}
			}
		}
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		IVector inlinedValue = this.value;

		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			// Every destination row receives the same vector instance.
			destination.write(to, destinationColumn, inlinedValue);
		}
	}

	@Override
	public void reset() {}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(int position) {
		return this.value == null;
	}

	@Override
	public boolean matches(Object value) {
		return Objects.equals(value, this.value);
	}

	@Override
	public IVector getValue() {
		return this.value;
	}

	@Override
	public void writeVector(final int row, final IVector vector) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}


	@Override
	public Runnable destroy() {
		return destroyAction;
	}

	@Override
	public IVectorChunk compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<IVector> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}

		// The new chunk follows the factory's transient flag; when non-transient it acquires its
		// own reference, so each chunk releases only what it acquired.
		return new ChunkSingleVector(newChunkSize, this.value, defaultChunkCreator.isTransient());
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity());

		// The vector is reported as a child statistic, while this chunk's own footprint counts
		// only the 8-byte reference, 28 bytes in all.
		if (this.value != null) {
			builder.withChildren(new IMemoryStatistic[] {value.getMemoryStatistic()});
		}
		return builder.build();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // object header
		footprint += 4L; // size
		footprint += 8L; // value reference
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	/**
	 * Returns a {@link Runnable} to correctly release the specified single vector.
	 * 
	 * @param vector The vector to release, may be null
	 * @return The {@link Runnable}.
	 */
	protected static Runnable destroyer(final Object vector) {
		// Built in a static method, so the lambda captures only the vector and not the chunk.
		return () -> {
			if (vector != null) {
				((IReleasableVector) vector).releaseReference();
			}
		};
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support allocating new vectors");
	}

	@Override
	public boolean isTransient() {
		// A null value or an on-heap vector counts as transient.
		return this.value == null || this.value.getAllocation() == AllocationType.ON_HEAP;
	}
}
