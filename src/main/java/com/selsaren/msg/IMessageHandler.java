package com.selsaren.msg;

/**
 * Notified of the life cycle of the messages of a channel.
 *
 * @param <I> the type of the identifiers of the messages
 */
public interface IMessageHandler<I> {

	/**
	 * Called when a message starts.
	 *
	 * @param identifier the identifier of the message
	 */
	void onMessageStarted(I identifier);

	/**
	 * Called when a message was published.
	 *
	 * @param identifier the identifier of the message
	 * @param info the information about the publication
	 */
	void onMessagePublished(I identifier, IPublicationInfo info);

	/**
	 * Called when handling a message failed.
	 *
	 * @param identifier the identifier of the message
	 * @param error the failure
	 */
	void onError(I identifier, Throwable error);

}
