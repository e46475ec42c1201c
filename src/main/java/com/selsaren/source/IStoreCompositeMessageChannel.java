package com.selsaren.source;

import com.selsaren.msg.IMessageChannel;

/**
 * A channel sending each message through several store channels.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements of the messages
 */
public interface IStoreCompositeMessageChannel<I, E> extends IMessageChannel<I, E> {

    @Override
    IStoreCompositeMessageChannel<I, E> accumulate();

}
