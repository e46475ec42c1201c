/*
 * Sends each message through several channels at once by keeping inner messages and chunks in the
 * same order as the channels. newMessage builds one inner message per channel and wraps them in a
 * CompositeMessage, whose newChunk wraps one inner chunk per message in a CompositeChunk. send and
 * append then pair them by position: the i-th message or chunk goes to the i-th channel or
 * message. Messages and chunks given to send and append must therefore come from this channel; any
 * other type fails the cast.
 */
package com.selsaren.msg.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A channel sending each message through several channels of the same topic.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements of the messages
 */
public class CompositeMessageChannel<I, E> implements IMessageChannel<I, E> {

	/** The underlying channels */
	protected final List<? extends IMessageChannel<I, E>> channels;

	/**
	 * Constructor.
	 *
	 * @param channels the underlying channels, all of the same topic
	 */
	public CompositeMessageChannel(final List<? extends IMessageChannel<I, E>> channels) {
		this.channels = channels;
	}

	@Override
	public String getTopic() {
		// The topic is read from the first channel only, since all channels are expected to share
		// it; with no channels it is null.
		return this.channels.isEmpty() ? null : this.channels.get(0).getTopic();
	}

	@Override
	public <T extends I> IMessage<T, E> newMessage(final T identifier) {
		// Built in the iteration order of the channels, so index i here matches channel i in send.
		final List<IMessage<T, E>> messages = new ArrayList<>(this.channels.size());
		for (final IMessageChannel<I, E> channel : this.channels) {
			messages.add(channel.newMessage(identifier));
		}
		return new CompositeMessage<>(identifier, messages);
	}

	@Override
	public <T extends I> void send(final IMessage<T, E> message) {
		// Relies on the message coming from newMessage of this channel, whose inner list lines up
		// with the channels by index.
		final CompositeMessage<T, E> composite = (CompositeMessage<T, E>) message;
		for (int i = 0; i < this.channels.size(); i++) {
			this.channels.get(i).send(composite.messages.get(i));
		}
	}

	@Override
	public <T extends I> void sendMessage(final T identifier, final Collection<? extends E> elements) {
		for (final IMessageChannel<I, E> channel : this.channels) {
			channel.sendMessage(identifier, elements);
		}
	}

	@Override
	public IMessageChannel<I, E> withMessageHandler(final IMessageHandler<I> handler) {
		// The handler is registered on each inner channel; their return values are dropped and the
		// composite is returned.
		for (final IMessageChannel<I, E> channel : this.channels) {
			channel.withMessageHandler(handler);
		}
		return this;
	}

	@Override
	public IMessageChannel<I, E> accumulate() {
		for (final IMessageChannel<I, E> channel : this.channels) {
			channel.accumulate();
		}
		return this;
	}

	/**
	 * A message made of one message per underlying channel.
	 */
	protected static class CompositeMessage<T, E> implements IMessage<T, E> {

		protected final T identifier;

		protected final List<IMessage<T, E>> messages;

		protected CompositeMessage(final T identifier, final List<IMessage<T, E>> messages) {
			this.identifier = identifier;
			this.messages = messages;
		}

		@Override
		public T getIdentifier() {
			return this.identifier;
		}

		@Override
		public IMessageChunk<E> newChunk() {
			final List<IMessageChunk<E>> chunks = new ArrayList<>(this.messages.size());
			for (final IMessage<T, E> message : this.messages) {
				chunks.add(message.newChunk());
			}
			return new CompositeChunk<>(chunks);
		}

		@Override
		public void append(final IMessageChunk<E> chunk) {
			// Relies on the chunk coming from newChunk of this message, so chunk i matches message
			// i.
			final CompositeChunk<E> composite = (CompositeChunk<E>) chunk;
			for (int i = 0; i < this.messages.size(); i++) {
				this.messages.get(i).append(composite.chunks.get(i));
			}
		}

		@Override
		public void onStarted() {
			this.messages.forEach(IMessage::onStarted);
		}

		@Override
		public void onPublished(final IPublicationInfo info) {
			this.messages.forEach(message -> message.onPublished(info));
		}

		@Override
		public void onError(final Throwable error) {
			this.messages.forEach(message -> message.onError(error));
		}
	}

	/**
	 * A chunk made of one chunk per underlying message.
	 */
	protected static class CompositeChunk<E> implements IMessageChunk<E> {

		protected final List<IMessageChunk<E>> chunks;

		protected CompositeChunk(final List<IMessageChunk<E>> chunks) {
			this.chunks = chunks;
		}

		@Override
		public boolean append(final E input) {
			// The element is kept if any inner chunk kept it: results false and true give true.
			// Because |= does not short-circuit, every chunk still gets the element.
			boolean kept = false;
			for (final IMessageChunk<E> chunk : this.chunks) {
				kept |= chunk.append(input);
			}
			return kept;
		}
	}

}
