package com.selsaren.msg;

/**
 * A message sent through a channel: elements appended chunk by chunk.
 *
 * @param <I> the type of the identifier of the message
 * @param <E> the type of the elements
 */
public interface IMessage<I, E> {

	/**
	 * @return the identifier of the message
	 */
	I getIdentifier();

	/**
	 * @return a new chunk, to fill and append to this message
	 */
	IMessageChunk<E> newChunk();

	/**
	 * Appends the elements of a chunk to this message.
	 *
	 * @param chunk the chunk
	 */
	void append(IMessageChunk<E> chunk);

	/**
	 * Called when the message starts.
	 */
	void onStarted();

	/**
	 * Called when the message was published.
	 *
	 * @param info the information about the publication
	 */
	void onPublished(IPublicationInfo info);

	/**
	 * Called when handling the message failed.
	 *
	 * @param error the failure
	 */
	void onError(Throwable error);

}
