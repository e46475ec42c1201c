package com.selsaren.source;

import com.selsaren.msg.IMessage;

import java.util.List;

/**
 * A message whose elements are translated into tuples published into the stores.
 *
 * @param <I> the type of the identifier of the message
 * @param <E> the type of the elements
 */
public interface IStoreMessage<I, E> extends IMessage<I, E> {

    /**
     * @return whether the tuples accumulate until the message is sent, instead of being published chunk by chunk
     */
    boolean isAccumulating();

    /**
     * @return the accumulated tuples
     */
    List<Object[]> getTuples();

    /**
     * @return the publisher of the tuples
     */
    ITuplePublisher<? super I> getTuplePublisher();

    /**
     * @param columnName the name of a column
     * @param tuple a tuple of this message
     * @return the value of the column in the tuple
     */
    Object read(String columnName, Object[] tuple);

    /**
     * @param columnName the name of a column
     * @param tuple a tuple of this message
     * @param value the new value of the column in the tuple
     */
    void write(String columnName, Object[] tuple, Object value);

}
