package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IWritableArray;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link Long}.
 */
public class LongArrayCursor extends AArrayCursor {

	/**
	 * Constructs an array cursor in an array
	 *
	 * @param array the array to navigate in
	 */
	public LongArrayCursor(IWritableArray array) {
		super(array);
	}

	@Override
	public void copyInto(IWritableCell destination) {
		// Copies through the primitive path, so the destination never receives null. A null cell
		// arrives as whatever readLong returns.
		destination.writeLong(readLong());
	}
}
