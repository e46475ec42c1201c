package com.selsaren.chunk;

import com.selsaren.store.Types;

/**
 * A chunk of primitive int values.
 */
public interface IChunkInteger extends IChunk<Integer> {

	@Override
	default int getBindingType() {
		return Types.CONTENT_INT;
	}

	/**
	 * @param position a position in the chunk
	 * @param value a value
	 * @return whether the chunk holds this value at this position
	 */
	boolean equals(int position, int value);

	/**
	 * Writes a value at every position of the chunk.
	 *
	 * @param value the value to write
	 */
	void fill(int value);

	/**
	 * @return the number of bits used to store each value
	 */
	default int getOrder() {
		return 32;
	}

}
