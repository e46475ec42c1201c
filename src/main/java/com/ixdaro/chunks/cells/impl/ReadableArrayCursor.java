package com.ixdaro.chunks.cells.impl;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IArray;

/**
 * Implementation of {@link IReadableArrayCursor}.
 */
@SuppressWarnings("restriction")
public class ReadableArrayCursor implements IReadableArrayCursor {

	/** The array to navigate in */
	private final IArray array;
	/** The current position in the array */
	private int currentPosition = -1;

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public ReadableArrayCursor(IArray array) {
		// Read-only counterpart of AArrayCursor over an IArray. The position stays at -1 until
		// moveToPosition is called, and that call does no bounds check.
		this.array = array;
	}

	@Override
	public int getPosition() {
		return this.currentPosition;
	}

	@Override
	public void moveToPosition(int position) {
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
	public void copyInto(IWritableCell destination) {
		// Copies the boxed value from read(), so a null cell reaches the destination as null and
		// primitives arrive boxed.
		destination.write(read());
	}

}
