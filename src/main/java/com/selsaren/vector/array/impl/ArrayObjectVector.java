/*
 * Stores arbitrary objects in a caller-supplied Java array without copying it, and is the only one
 * of these array vectors whose elements can be null. Typed reads require each element to be a
 * Number, and typed writes store boxed values, so an element's runtime type follows its last
 * write. Having no add overrides, it uses the IVector defaults. References are counted atomically,
 * and the memory estimate counts eight bytes per slot, not the referenced objects.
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
 * Vector of Objects on the heap, based on a Java array. Its references are counted like those of the
 * other vectors, but the array is left to the garbage collector.
 */
public class ArrayObjectVector implements IReleasableVector, Serializable {

	private static final long serialVersionUID = 1L;

	/** The elements */
	protected final Object[] underlying;

	/** The number of references held on this vector */
	protected final AtomicInteger references = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param underlying the elements, not copied
	 */
	public ArrayObjectVector(final Object[] underlying) {
		// The array is used as given, so its length is the size.
		this.underlying = underlying;
	}

	/**
	 * @return the elements
	 */
	public Object[] getUnderlying() {
		return this.underlying;
	}

	@Override
	public int size() {
		return this.underlying.length;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_OBJECT;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}

	@Override
	public boolean isNull(final int index) {
		// Overrides the IVector default, which always answers false.
		return this.underlying[index] == null;
	}

	@Override
	public Object read(final int index) {
		return this.underlying[index];
	}

	@Override
	public int readInt(final int index) {
		// A null element throws NullPointerException and a non-Number throws ClassCastException.
		return ((Number) this.underlying[index]).intValue();
	}

	@Override
	public long readLong(final int index) {
		return ((Number) this.underlying[index]).longValue();
	}

	@Override
	public float readFloat(final int index) {
		return ((Number) this.underlying[index]).floatValue();
	}

	@Override
	public double readDouble(final int index) {
		return ((Number) this.underlying[index]).doubleValue();
	}

	@Override
	public void write(final int index, final Object value) {
		this.underlying[index] = value;
	}

	@Override
	public void writeInt(final int index, final int value) {
		// Stores a boxed Integer, replacing whatever type the slot held; the IVector addInt
		// default relies on this: a Double 2.5 plus 1 reads as 2 and is stored as Integer 3.
		this.underlying[index] = value;
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.underlying[index] = value;
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.underlying[index] = value;
	}

	@Override
	public void writeDouble(final int index, final double value) {
		this.underlying[index] = value;
	}

	@Override
	public void acquireReference() {
		this.references.incrementAndGet();
	}

	@Override
	public void releaseReference() {
		// The counter is decremented before the check, and a result below zero throws.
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
		// Ten slots give 24 + 10 * 8 = 104 bytes, whatever objects they point to.
		return new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0L, 3L * Long.BYTES + (long) this.underlying.length * Long.BYTES)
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
