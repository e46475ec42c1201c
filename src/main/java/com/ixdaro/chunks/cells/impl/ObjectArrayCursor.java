package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IWritableArray;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link Object}.
 */
public class ObjectArrayCursor extends AArrayCursor {

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public ObjectArrayCursor(IWritableArray array) {
		super(array);
	}

	@Override
	public void copyInto(IWritableCell destination) {
		// Copies the boxed value from read(), so a null cell reaches the destination as null.
		destination.write(read());
	}

}
