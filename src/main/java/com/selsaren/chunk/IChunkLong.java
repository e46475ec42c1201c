package com.selsaren.chunk;

import com.selsaren.store.Types;

/**
 * A chunk of primitive long values.
 */
public interface IChunkLong extends IChunk<Long> {

	@Override
	default int getBindingType() {
		return Types.CONTENT_LONG;
	}

	/**
	 * @param position a position in the chunk
	 * @param value a value
	 * @return whether the chunk holds this value at this position
	 */
	boolean equals(int position, long value);

	/**
	 * Writes a value at every position of the chunk.
	 *
	 * @param value the value to write
	 */
	void fill(long value);

	/**
	 * @return the number of bits used to store each value
	 */
	default int getOrder() {
		return 64;
	}

}
