package com.selsaren.chunk;

/**
 * Copies values from one chunk to another.
 */
public interface IChunkBinding {

	/**
	 * Copies a range of positions.
	 *
	 * @param fromPos the first position to read
	 * @param toPos the first position to write
	 * @param length the number of positions
	 */
	void copy(int fromPos, int toPos, int length);

	/**
	 * Copies positions given as pairs.
	 *
	 * @param mapping {@code length} pairs of (source position, destination position)
	 * @param length the number of pairs
	 */
	void transfer(int[] mapping, int length);

	/**
	 * Copies positions to the first positions of the destination.
	 *
	 * @param fromRows the positions to read
	 * @param length the number of positions
	 */
	void transferContiguously(int[] fromRows, int length);

}
