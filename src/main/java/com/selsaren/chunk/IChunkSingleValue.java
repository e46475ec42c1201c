package com.selsaren.chunk;

/**
 * A chunk holding the same value at every position.
 *
 * @param <K> the type of the value
 */
public interface IChunkSingleValue<K> extends IChunk<K> {

	/**
	 * @return the value held at every position
	 */
	K getValue();

	/**
	 * @param value a value
	 * @return whether this chunk holds this value
	 */
	boolean matches(Object value);

}
