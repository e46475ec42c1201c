package com.selsaren.source.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.LogMessageHandler;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.ITuplePublisher;

import java.util.Collection;
import java.util.Objects;

/**
 * {@link IMessageChannel} implementation on top of {@link IStoreMessage}.
 *
 * @param <I> Identifier type
 * @param <E> Elements type
 */
public class StoreMessageChannel<I, E> implements IStoreMessageChannel<I, E> {

	/**
	 * Records translator, translating from elements to tuples
	 */
	protected final ITranslator<E, Object[], ?> translator;

	/** Topic of this channel */
	protected final String topic;
	/** Channel-wide publisher */
	protected volatile ITuplePublisher<I> publisher;
	/** Channel-wide handler for reception errors */
	protected volatile IMessageHandler<I> errorHandler;
	/** Channel-wide accumulation status */
	protected volatile boolean accumulate;

	/**
	 * Creates a new {@link StoreMessageChannel}.
	 * @param topic the topic of the channel
	 * @param translator the translator from elements to tuples
	 * @param publisher The publisher used to send the tuples to the datastore
	 */
	public StoreMessageChannel(String topic, ITranslator<E, Object[], ?> translator, ITuplePublisher<I> publisher) {
		this.topic = topic;
		this.publisher = publisher;
		// Until withMessageHandler is called, reception errors are only logged.
		this.errorHandler = new LogMessageHandler<>();
		this.accumulate = false;
		this.translator = translator;
	}

	@Override
	public <T extends I> IStoreMessage<T, E> newMessage(T info) {
		// The message captures publisher, handler and accumulation mode now, so later
		// withPublisher or accumulate calls do not affect messages already created.
		return new StoreMessage<>(info, this.translator, this.publisher, this.errorHandler, this.accumulate);
	}

	@Override
	public String getTopic() {
		return this.topic;
	}

	@Override
	public IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher) {
		this.publisher = publisher;
		return this;
	}

	@Override
	public IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> errorHandler) {
		// A null handler falls back to a new logging handler, so errorHandler is never null.
		this.errorHandler = Objects.requireNonNullElseGet(errorHandler, LogMessageHandler::new);
		return this;
	}

	@Override
	public StoreMessageChannel<I, E> accumulate() {
		// There is no way back to non-accumulating mode on this channel.
		this.accumulate = true;
		return this;
	}

	@Override
	public <T extends I> void send(IMessage<T, E> message) {
		if (message instanceof IStoreMessage) {
			final IStoreMessage<T, E> msg = (IStoreMessage<T, E>) message;
			// Only accumulating messages publish here; non-accumulating ones already published
			// each chunk in append.
			if (msg.isAccumulating() && msg.getTuples() != null) {
				ITuplePublisher<? super T> tuplePublisher = msg.getTuplePublisher();
				// The message's own publisher is used, not the channel's current one.
				tuplePublisher.publish(msg, msg.getTuples());
			}
		} else {
			throw new UnsupportedOperationException("Unsupported message type: " + message);
		}
	}

	@Override
	public <T extends I> void sendMessage(T identifier, Collection<? extends E> elements) {
		// All elements go into one chunk. With no elements, append publishes nothing, but an
		// accumulating message still calls the publisher with an empty list on send.
		final IMessage<T, E> message = newMessage(identifier);
		final IMessageChunk<E> chunk = message.newChunk();
		for (final E line : elements) {
			chunk.append(line);
		}
		message.append(chunk);
		send(message);
	}

}
