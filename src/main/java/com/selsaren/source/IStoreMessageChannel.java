package com.selsaren.source;

import com.selsaren.msg.IMessageChannel;

/**
 * A channel publishing the tuples of its messages into the stores.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements of the messages
 */
public interface IStoreMessageChannel<I, E> extends IMessageChannel<I, E> {

    @Override
    <T extends I> IStoreMessage<T, E> newMessage(T identifier);

    /**
     * @param publisher the publisher of the tuples
     * @return this channel
     */
    IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher);

    @Override
    IStoreMessageChannel<I, E> accumulate();

}
