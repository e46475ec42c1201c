/*
 * Represents a vector with no elements that still carries a component type, so it compares, hashes
 * and prints through the shared Vectors helpers like any other vector. Every read or write throws
 * an IndexOutOfBoundsException naming the index, since no index is in range. Instances come from
 * emptyVector, which turns a content type into a component type.
 */
package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IVector;

import java.io.Serializable;

/**
 * A vector without elements.
 */
public class EmptyVector implements IVector, Serializable {

	private static final long serialVersionUID = 1L;

	/** The type of the elements */
	protected final int componentType;

	/**
	 * Constructor.
	 *
	 * @param componentType the type of the elements
	 */
	protected EmptyVector(final int componentType) {
		this.componentType = componentType;
	}

	/**
	 * @param contentType the content type of the elements
	 * @return an empty vector of this content
	 */
	public static EmptyVector emptyVector(final int contentType) {
		// Any content type not matched by Vectors.getComponentTypeFromContentType becomes the
		// object component type.
		return new EmptyVector(Vectors.getComponentTypeFromContentType(contentType));
	}

	/**
	 * @param index an index
	 * @return never, as there is no element
	 */
	protected IndexOutOfBoundsException noElement(final int index) {
		// Returns rather than throws, so callers write throw noElement(index) and methods with a
		// return type need no return statement.
		return new IndexOutOfBoundsException("Index " + index + " out of an empty vector");
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}

	@Override
	public Object read(final int index) {
		throw noElement(index);
	}

	@Override
	public int readInt(final int index) {
		throw noElement(index);
	}

	@Override
	public long readLong(final int index) {
		throw noElement(index);
	}

	@Override
	public float readFloat(final int index) {
		throw noElement(index);
	}

	@Override
	public double readDouble(final int index) {
		throw noElement(index);
	}

	@Override
	public void write(final int index, final Object value) {
		throw noElement(index);
	}

	@Override
	public void writeInt(final int index, final int value) {
		throw noElement(index);
	}

	@Override
	public void writeLong(final int index, final long value) {
		throw noElement(index);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		throw noElement(index);
	}

	@Override
	public void writeDouble(final int index, final double value) {
		throw noElement(index);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Builds a new statistic on each call, recording only the creator class since no element
		// memory exists.
		return new DefaultMemoryStatistic.Builder().withCreatorClasses(getClass()).build();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal to any size-zero vector whose component type has the same content type, as
		// Vectors.equals checks size and content type before elements.
		return Vectors.equals(this, obj);
	}

	@Override
	public int hashCode() {
		// Always 1, the starting hash of Vectors.hashCode, because its element loop never runs.
		return Vectors.hashCode(this);
	}

	@Override
	public String toString() {
		// Prints as [].
		return Vectors.toString(this);
	}

}
