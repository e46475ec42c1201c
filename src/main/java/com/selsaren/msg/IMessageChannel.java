package com.selsaren.msg;

import java.util.Collection;

/**
 * A channel carrying the messages of a topic from a source to their destination.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements of the messages
 */
public interface IMessageChannel<I, E> {

	/**
	 * @return the topic of the channel
	 */
	String getTopic();

	/**
	 * @param identifier the identifier of the message
	 * @return a new message of this channel
	 * @param <T> the type of the identifier
	 */
	<T extends I> IMessage<T, E> newMessage(T identifier);

	/**
	 * Sends a message filled with chunks.
	 *
	 * @param message the message
	 * @param <T> the type of the identifier of the message
	 */
	<T extends I> void send(IMessage<T, E> message);

	/**
	 * Sends a message made of the given elements.
	 *
	 * @param identifier the identifier of the message
	 * @param elements the elements
	 * @param <T> the type of the identifier
	 */
	<T extends I> void sendMessage(T identifier, Collection<? extends E> elements);

	/**
	 * @param handler the handler notified of the life cycle of the messages
	 * @return this channel
	 */
	IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> handler);

	/**
	 * Makes the messages accumulate their elements until they are sent, instead of publishing each chunk.
	 *
	 * @return this channel
	 */
	IMessageChannel<I, E> accumulate();

}
