package com.ixdaro.chunk.frequent;

import com.selsaren.chunk.IChunk;

/**
 * Special kind of chunk, which defines the values that occur with a frequency which is significantly higher than others.
 * In such case, those values do not necessarily need to be individually represented by all the elements of the array, therefore
 * enabling more efficient storage capabilities.
 * The actual implementation of this object is left open.
 * <p>
 * Note: in order to avoid having to specify useless generics if this interface is being implemented in a specific case,
 *       the parent IChunk interface is also being extended. It only requires to implement IChunk<Object> instead.
 */
public interface IFrequentValueChunk<K> extends IChunk<K> {

}
