package com.selsaren.chunk.impl;

import com.selsaren.chunk.IWritableArray;

/**
 * Base of the writable arrays: typed writes go through {@link #write(int, Object)}, typed reads through
 * {@link #read(int)}, and additions read the value before writing the sum.
 */
public abstract class AWritableArray implements IWritableArray {

	@Override
	public void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

}
