package com.ixdaro.chunks.cells.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.chunk.IWritableArray;

/**
 * Abstract implementation of {@link IArrayCursor}.
 * <p>
 * It provides a default implementation for methods which simply call the same {@link IWritableArray} (for writes) or
 * {@link com.selsaren.chunk.IArrayReader} (for reads) method with the current position, delaying the responsibility of the
 * array management to another object. It also implements the {@link #moveToPosition(int)} method while delaying the
 * {@code copyInto} one.
 */
public abstract class AArrayCursor implements IArrayCursor {

	/** The array to navigate in */
	protected final IWritableArray array;
	/** The current position in the array */
	protected int currentPosition = -1;

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	protected AArrayCursor(IWritableArray array) {
		// The position starts at -1, so any read or write before moveToPosition passes position -1
		// to the array.
		this.array = array;
	}

	@Override
	public int getPosition() {
		return this.currentPosition;
	}

	@Override
	public void moveToPosition(int position) {
		// No bounds check here. An invalid position only shows up on the next array access.
		this.currentPosition = position;
	}

	@Override
	public boolean isNull() {
		return this.array.isNull(currentPosition);
	}

	@Override
	public Object read() {
		return this.array.read(currentPosition);
	}

	@Override
	public boolean readBoolean() {
		return this.array.readBoolean(currentPosition);
	}

	@Override
	public int readInt() {
		return this.array.readInt(currentPosition);
	}

	@Override
	public long readLong() {
		return this.array.readLong(currentPosition);
	}

	@Override
	public float readFloat() {
		return this.array.readFloat(currentPosition);
	}

	@Override
	public double readDouble() {
		return this.array.readDouble(currentPosition);
	}

	@Override
	public void write(Object value) {
		this.array.write(currentPosition, value);
	}

	@Override
	public void writeNull() {
		// Null goes through the generic write(int, Object) path, so the array's handling of a null
		// Object decides what is stored.
		this.array.write(currentPosition, null);
	}

	@Override
	public void writeBoolean(boolean value) {
		this.array.writeBoolean(currentPosition, value);
	}

	@Override
	public void writeInt(int value) {
		this.array.writeInt(currentPosition, value);
	}

	@Override
	public void writeLong(long value) {
		this.array.writeLong(currentPosition, value);
	}

	@Override
	public void writeFloat(float value) {
		this.array.writeFloat(currentPosition, value);
	}

	@Override
	public void writeDouble(double value) {
		this.array.writeDouble(currentPosition, value);
	}

	@Override
	public String toString() {
		// Reads the array at the current position, so it has the same preconditions as read().
		return getClass().getSimpleName() + "{" + "position=" + this.currentPosition + ", value=" + read() + '}';
	}
}
