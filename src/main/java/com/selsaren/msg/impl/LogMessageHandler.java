package com.selsaren.msg.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.msg.IMessageHandler;
import com.selsaren.msg.IPublicationInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A message handler logging the life cycle of the messages.
 *
 * @param <I> the type of the identifiers of the messages
 */
public class LogMessageHandler<I> implements IMessageHandler<I> {

	private static final Logger LOGGER = MessagesDatastore.getLogger(LogMessageHandler.class);

	@Override
	public void onMessageStarted(final I identifier) {
		LOGGER.log(Level.FINE, () -> "Message started: " + identifier);
	}

	@Override
	public void onMessagePublished(final I identifier, final IPublicationInfo info) {
		LOGGER.log(Level.FINE, () -> "Message published: " + identifier + " " + info);
	}

	@Override
	public void onError(final I identifier, final Throwable error) {
		LOGGER.log(Level.SEVERE, "Error while handling the message " + identifier, error);
	}

}
