/*
 * Holds a fixed number of longs in a plain long array, read by position as long or widened to
 * float and double. The plain accessors touch the array directly. writeLongVolatile,
 * readLongVolatile and compareAndSet reach the same array through an array-element VarHandle for
 * volatile and atomic access. compress keeps this chunk under the identity row mapping and
 * otherwise defers to the inherited sparse compression, and all memory is counted on the heap.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.store.IChunkFactory;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

/**
 * Chunk of longs on the heap, based on a Java array. Its values can be accessed across threads with
 * volatile reads and writes, and compare-and-set.
 */
public class ArrayChunkLong extends AChunk<Long> implements IConcurrentChunkLong {

	private static final long serialVersionUID = 1L;

	/** Access to the elements of the array */
	protected static final VarHandle ELEMENTS = MethodHandles.arrayElementVarHandle(long[].class);

	/** The values */
	protected final long[] values;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the number of values
	 * @param defaultValue the value of every position
	 */
	public ArrayChunkLong(final int chunkSize, final long defaultValue) {
		this.values = new long[chunkSize];
		// A new long array already holds zeros, so the fill is only needed for a nonzero default.
		if (defaultValue != 0) {
			Arrays.fill(this.values, defaultValue);
		}
	}

	@Override
	public int capacity() {
		return this.values.length;
	}

	@Override
	public boolean isNull(final int position) {
		return false;
	}

	@Override
	public Long read(final int position) {
		return this.values[position];
	}

	@Override
	public long readLong(final int position) {
		return this.values[position];
	}

	@Override
	public float readFloat(final int position) {
		// Widening to float keeps only 24 significant bits, so 16777217 reads back as 16777216.0.
		return this.values[position];
	}

	@Override
	public double readDouble(final int position) {
		// Widening to double keeps 53 significant bits, so 2^53 + 1 reads back as 2^53.
		return this.values[position];
	}

	@Override
	public void write(final int position, final Object value) {
		// Casts to Number and truncates with longValue, so 3.9 is stored as 3, and a null or
		// non-Number value throws.
		this.values[position] = ((Number) value).longValue();
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.values[position] = value;
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// A plain read then write with no volatile or atomic semantics. An overflow wraps, so
		// adding 1 to Long.MAX_VALUE stores Long.MIN_VALUE.
		this.values[position] += addedValue;
	}

	@Override
	public boolean equals(final int position, final long value) {
		return this.values[position] == value;
	}

	@Override
	public void fill(final long value) {
		Arrays.fill(this.values, value);
	}

	@Override
	public void writeLongVolatile(final int offset, final long value) {
		ELEMENTS.setVolatile(this.values, offset, value);
	}

	@Override
	public long readLongVolatile(final int offset) {
		return (long) ELEMENTS.getVolatile(this.values, offset);
	}

	@Override
	public boolean compareAndSet(final int offset, final long expected, final long update) {
		// Atomically stores update only if the element still equals expected, and returns whether
		// it did.
		return ELEMENTS.compareAndSet(this.values, offset, expected, update);
	}

	@Override
	public void reset() {
		Arrays.fill(this.values, (long) 0);
	}

	@Override
	public Runnable destroy() {
		// Only heap memory is held, which the garbage collector frees.
		return () -> {};
	}

	@Override
	public IChunk<Long> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		// Compared by reference with the shared identity instance. In that case no row moves, so
		// the same chunk is returned without copying.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 24 bytes plus 8 per value, so 1024 values report 8216 bytes.
		return 3L * Long.BYTES + (long) this.values.length * Long.BYTES;
	}

}
