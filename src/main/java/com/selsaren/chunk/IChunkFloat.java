package com.selsaren.chunk;

/**
 * A chunk of primitive float values.
 */
public interface IChunkFloat extends IChunk<Float> {

	@Override
	default int getBindingType() {
		return 80;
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
