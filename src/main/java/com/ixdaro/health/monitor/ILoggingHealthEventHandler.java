package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.AAuthenticatedHealthEvent;
import com.ixdaro.health.monitor.impl.AHealthEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link IHealthEventHandler} that logs the events.
 */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {

	/** The logger of the health events */
	Logger LOGGER = Logger.getLogger("com.ixdaro.health");

	/**
	 * @return The acceptor that decides the level of each event from its tags, or <code>null</code> to
	 *         log each event at its own level
	 */
	default ITagAcceptor getTagAcceptor() {
		return null;
	}

	/**
	 * @param event An event
	 * @return The level that the {@link #getTagAcceptor() tag acceptor} gives to the tags of the event,
	 *         or the level of the event if the acceptor has no rule for them
	 */
	default Level getLogLevel(IHealthEvent event) {
		final ITagAcceptor acceptor = getTagAcceptor();
		final Level level = acceptor == null ? null : acceptor.getLevel(event.getTags());
		return level == null ? event.getLevel() : level;
	}

	/**
	 * @param event An event
	 * @return The start of the message of the event: its kind, its tags, and where known the thread
	 *         and the user that raised it
	 */
	default StringBuilder getGenericLog(IHealthEvent event) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[').append(event.getClass().getSimpleName()).append("] tags=").append(event.getTags());
		if (event instanceof AHealthEvent) {
			sb.append(" thread=").append(((AHealthEvent) event).getThreadName());
		}
		if (event instanceof AAuthenticatedHealthEvent) {
			sb.append(" user=").append(((AAuthenticatedHealthEvent) event).getUserName());
		}
		return sb;
	}

}
