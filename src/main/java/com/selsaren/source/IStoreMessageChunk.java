package com.selsaren.source;

import com.selsaren.msg.IMessageChunk;

import java.util.List;

/**
 * A chunk of a message translating its elements into tuples.
 *
 * @param <E> the type of the elements
 */
public interface IStoreMessageChunk<E> extends IMessageChunk<E> {

    /**
     * @return the tuples of the chunk
     */
    List<Object[]> getTuples();

}
