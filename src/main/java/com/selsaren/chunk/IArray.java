package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableArrayCursor;

/**
 * An array of values that can be read by position or through a cursor.
 */
public interface IArray extends IArrayReader {

	/**
	 * @return a new cursor reading this array
	 */
	default IReadableArrayCursor createArrayCursor() {
		return new ReadableArrayCursor(this);
	}

}
