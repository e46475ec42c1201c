/*
 * Stores floats in a caller-supplied Java array without copying it, so changes made through either
 * side are shared. Reads widen or cast each float, and writes narrow ints, longs and doubles to
 * float with the usual Java rules. A boxed write takes any Number. Acquired and released
 * references are counted atomically, and only releasing more than was acquired is refused. The
 * memory estimate adds four bytes per element to a fixed 24.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.Types;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.impl.Vectors;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Vector of floats on the heap, based on a Java array. Its references are counted like those of the
 * other vectors, but the array is left to the garbage collector.
 */
public class ArrayFloatVector implements IReleasableVector, Serializable {

	private static final long serialVersionUID = 1L;

	/** The elements */
	protected final float[] underlying;

	/** The number of references held on this vector */
	protected final AtomicInteger references = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param underlying the elements, not copied
	 */
	public ArrayFloatVector(final float[] underlying) {
		// The vector's size is the array's length and cannot change.
		this.underlying = underlying;
	}

	/**
	 * @return the elements
	 */
	public float[] getUnderlying() {
		return this.underlying;
	}

	@Override
	public int size() {
		return this.underlying.length;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_FLOAT;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}

	@Override
	public Object read(final int index) {
		return this.underlying[index];
	}

	@Override
	public float readFloat(final int index) {
		return this.underlying[index];
	}

	@Override
	public int readInt(final int index) {
		// The cast truncates toward zero, and NaN reads as 0.
		return (int) this.underlying[index];
	}

	@Override
	public long readLong(final int index) {
		return (long) this.underlying[index];
	}

	@Override
	public double readDouble(final int index) {
		return (double) this.underlying[index];
	}

	@Override
	public void write(final int index, final Object value) {
		this.underlying[index] = ((Number) value).floatValue();
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.underlying[index] = value;
	}

	@Override
	public void writeInt(final int index, final int value) {
		// Ints above 2^24 can be rounded: 16777217 is stored as 16777216.0f.
		this.underlying[index] = (float) value;
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.underlying[index] = (float) value;
	}

	@Override
	public void writeDouble(final int index, final double value) {
		// Doubles outside the float range become infinities, and extra precision is rounded away.
		this.underlying[index] = (float) value;
	}

	@Override
	public void addFloat(final int index, final float addedValue) {
		// Adds in place without the read-then-write round trip of the IVector default.
		this.underlying[index] += addedValue;
	}

	@Override
	public void acquireReference() {
		this.references.incrementAndGet();
	}

	@Override
	public void releaseReference() {
		// The check runs after the decrement, so an excess release leaves the counter negative
		// when it throws.
		if (this.references.decrementAndGet() < 0) {
			throw new IllegalStateException("More references released than acquired on " + this);
		}
	}

	@Override
	public void collect() {
		// The array is freed by the garbage collector once unreachable.
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// For 10 elements the second amount is 24 + 10 * 4 = 64 bytes.
		return new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0L, 3L * Long.BYTES + (long) this.underlying.length * Float.BYTES)
				.build();
	}

	@Override
	public boolean equals(final Object obj) {
		return Vectors.equals(this, obj);
	}

	@Override
	public int hashCode() {
		return Vectors.hashCode(this);
	}

	@Override
	public String toString() {
		return Vectors.toString(this);
	}

}
