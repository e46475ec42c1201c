package com.selsaren.chunk;

import com.selsaren.store.Types;

/**
 * A chunk of primitive float values.
 */
public interface IChunkFloat extends IChunk<Float> {

	@Override
	default int getBindingType() {
		return Types.CONTENT_FLOAT;
	}

	/**
	 * @param position a position in the chunk
	 * @param value a value
	 * @return whether the chunk holds this value at this position
	 */
	boolean equals(int position, float value);

	/**
	 * Writes a value at every position of the chunk.
	 *
	 * @param value the value to write
	 */
	void fill(float value);

}
