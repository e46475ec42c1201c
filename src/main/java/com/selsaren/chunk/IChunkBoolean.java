package com.selsaren.chunk;

import com.selsaren.store.Types;

/**
 * A chunk of primitive boolean values.
 */
public interface IChunkBoolean extends IChunk<Boolean> {

	@Override
	default int getBindingType() {
		return Types.CONTENT_BOOLEAN;
	}

	/**
	 * @param position a position in the chunk
	 * @param value a value
	 * @return whether the chunk holds this value at this position
	 */
	boolean equals(int position, boolean value);

	/**
	 * Writes a value at every position of the chunk.
	 *
	 * @param value the value to write
	 */
	void fill(boolean value);

}
