/*
 * Holds one shared object, possibly null, that every position of a chunk of the given size
 * reports. Reads, cell copies and transfers all hand out that same reference, and null checks are
 * true at every position exactly when the value is null. All writes, including those from a cell,
 * go through matches, which accepts only a value equal under Objects.equals and otherwise raises
 * UnsupportedOperationException. Compress reuses the instance for the identity mapping and
 * otherwise builds one of the new size with the same reference.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Objects;

/**
 * A chunk that returns the same value at every position. Writing any value other than the stored one
 * is not supported.
 *
 * @param <K> The type of data stored in the chunk
 */
public class ChunkSingleObject<K> extends AChunk<K> implements IChunkSingleValue<K>, IArrayNullable {


	/** Size of the returned chunk. */
	protected final int chunkSize;

	/** The stored value. */
	protected final K value;

	/**
	 * Constructor.
	 *
	 * @param chunkSize The returned chunk size
	 * @param value The value
	 */
	public ChunkSingleObject(int chunkSize, K value) {
		this.chunkSize = chunkSize;
		this.value = value;
	}


	@Override
	public int getBindingType() {
		return OBJECT_BINDING_TYPE;
	}


	@Override
	public K getValue() {
		return this.value;
	}


	@Override
	public int capacity() {
		return this.chunkSize;
	}


	@Override
	public K read(int position) {
		return this.value;
	}


	@Override
	public void copyInto(int position, IWritableCell cell) {
		cell.write(this.value);
	}


	@Override
	public void writeFromCell(int row, IReadableCell cell) {
		// Routed through write so a value from a cell faces the same equality check as a direct
		// write.
		this.write(row, cell.read());
	}


	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.write(to, destinationColumn, this.value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}


	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}


	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // object header
		footprint += 4L; // chunkSize
		// 16 + 4 + 8 = 28 bytes; the referenced object itself is not counted.
		footprint += 8L; // value reference
		return footprint;
	}


	@Override
	public boolean isNull(int position) {
		// A null value makes every position null, whatever position is asked.
		return this.value == null;
	}


	@Override
	public boolean isDead() {
		return false;
	}


	@Override
	public boolean isPrimitive() {
		return false;
	}


	@Override
	public void write(int position, Object value) {
		if (!matches(value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value + " in a "
					+ getClass().getSimpleName() + ", but this class only supports writing the value " + this.value);
		}
	}


	@Override
	public IChunk<K> compress(IRowMapping mapping, final int[] arrayMapping, final int newChunkSize, IChunkFactory<K> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return new ChunkSingleObject<K>(newChunkSize, this.value);
		}
	}


	@Override
	public boolean matches(Object value) {
		// A null argument matches a null stored value, and otherwise equality uses the argument's
		// equals.
		return Objects.equals(value, this.value);
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + value + ")";
	}
}
