package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IWritableArray;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link Double}.
 */
public class DoubleArrayCursor extends AArrayCursor {

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public DoubleArrayCursor(IWritableArray array) {
		super(array);
	}

	@Override
	public void copyInto(IWritableCell destination) {
		// Copies through the primitive path, so the destination never receives null. A null cell
		// arrives as whatever readDouble returns.
		destination.writeDouble(readDouble());
	}
}
