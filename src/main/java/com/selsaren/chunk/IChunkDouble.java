package com.selsaren.chunk;

import com.selsaren.store.Types;

/**
 * A chunk of primitive double values.
 */
public interface IChunkDouble extends IChunk<Double> {

	@Override
	default int getBindingType() {
		return Types.CONTENT_DOUBLE;
	}

	/**
	 * @param position a position in the chunk
	 * @param value a value
	 * @return whether the chunk holds this value at this position
	 */
	boolean equals(int position, double value);

	/**
	 * Writes a value at every position of the chunk.
	 *
	 * @param value the value to write
	 */
	void fill(double value);

}
