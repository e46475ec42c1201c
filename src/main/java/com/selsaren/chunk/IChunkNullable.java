package com.selsaren.chunk;

/**
 * A chunk of primitive values that can also hold nulls.
 *
 * @param <K> the type of the values
 */
public interface IChunkNullable<K> extends IChunk<K> {

}
