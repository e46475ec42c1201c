package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IWritableArray;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link Float}.
 */
public class FloatArrayCursor extends AArrayCursor {

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public FloatArrayCursor(IWritableArray array) {
		super(array);
	}

	@Override
	public void copyInto(IWritableCell destination) {
		// Copies through the primitive path, so the destination never receives null. A null cell
		// arrives as whatever readFloat returns.
		destination.writeFloat(readFloat());
	}
}
