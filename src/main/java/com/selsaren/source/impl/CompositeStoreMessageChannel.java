package com.selsaren.source.impl;

import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.impl.CompositeMessageChannel;
import com.selsaren.source.IStoreCompositeMessageChannel;
import com.selsaren.source.IStoreMessageChannel;

import java.util.List;

/**
 * Default implementation of a message channel that is built on top of other channels.
 *
 * @param <I> The {@link IStoreMessage} identifier type, as injected in the {@link ITuplePublisher}
 * @param <E> The type of the message to convert in a set of tuples that are injected in the channel stores.
 *            <p>
 *            The composite message channel is itself a store message channel.
 *
 */
public class CompositeStoreMessageChannel<I, E> extends CompositeMessageChannel<I, E> implements IStoreCompositeMessageChannel<I, E> {

	/**
	 * Constructor.
	 *
	 * @param channels The channels to compose
	 */
	public CompositeStoreMessageChannel(List<? extends IMessageChannel<I, E>> channels) {
		super(channels);
	}

	@Override
	public IStoreCompositeMessageChannel<I, E> accumulate() {
		// A null channel list makes this a no-op that still returns this.
		if (channels != null) {
			// Every child must be an IStoreMessageChannel, or the cast throws ClassCastException.
			for (IMessageChannel<I, E> channel : channels) {
				((IStoreMessageChannel<I, E>) channel).accumulate();
			}
		}

		return this;
	}

}
