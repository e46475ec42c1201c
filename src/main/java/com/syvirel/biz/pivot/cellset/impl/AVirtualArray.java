/*
 * Turns one abstract object read into every typed read, so a subclass implements only
 * read(position): nullness compares that object with null, and each primitive read casts and
 * unboxes it.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArrayReader;

public abstract class AVirtualArray<E> implements IArrayReader {

	@Override
	public abstract E read(int position);

	@Override
	public boolean isNull(int position) {
		return read(position) == null;
	}

	@Override
	public boolean readBoolean(int position) {
		// A null value throws NullPointerException here, and a non-Boolean value throws
		// ClassCastException.
		return (Boolean) read(position);
	}

	@Override
	public double readDouble(int position) {
		// Any Number subclass is accepted and converted, so an Integer value of 3 reads back as
		// 3.0.
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public int readInt(int position) {
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(int position) {
		return ((Number) read(position)).longValue();
	}
}
