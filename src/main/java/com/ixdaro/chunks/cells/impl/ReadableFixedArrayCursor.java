package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.chunk.IWritableArray;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link Object}. This class is specific for a given
 * position in the underlying array and cannot be moved to another position.
 */
public class ReadableFixedArrayCursor extends ObjectArrayCursor {

	/**
	 * Constructs an array cursor on a given position in an array
	 *
	 * @param array the array to navigate in
	 * @param initialPosition the position the cursor must refer to
	 */
	public ReadableFixedArrayCursor(IWritableArray array, int initialPosition) {
		// The position must be set here because moveToPosition ignores every call.
		this(array);
		this.currentPosition = initialPosition;
	}

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public ReadableFixedArrayCursor(IWritableArray array) {
		// Leaves the position at -1 for good, since moveToPosition cannot change it.
		super(array);
	}

	/**
	 * Ignored without throwing, so callers that try to reposition keep reading the same cell.
	 */
	@Override
	public void moveToPosition(int position) {
		// Do nothing.
	}

	/**
	 * Every write path throws, including writeFromCell. Only the reads and the inherited copyInto,
	 * which only reads, still work.
	 */
	@Override
	public void write(Object value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeNull() {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeBoolean(boolean value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeInt(int value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeLong(long value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeFloat(float value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeDouble(double value) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}

	@Override
	public void writeFromCell(IReadableCell source) {
		throw new UnsupportedOperationException(
				"Write operations are not supported in a " + getClass().getSimpleName());
	}
}
