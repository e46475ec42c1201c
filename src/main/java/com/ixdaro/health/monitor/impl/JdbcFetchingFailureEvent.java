package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IJdbcSourceHealthEventHandler;
import com.selsaren.msg.jdbc.IJdbcFetchingInfo;

import java.util.logging.Level;

import lombok.Getter;
import lombok.ToString;

/**
 * Event triggered when a jdbc fetching operation has failed.
 */
@Getter
@ToString
public class JdbcFetchingFailureEvent extends AJdbcHealthEvent {

	/**
	 * Info about the fetching.
	 */
	final protected IJdbcFetchingInfo fetchingInfo;

	/**
	 * Cause.
	 */
	final protected Throwable cause;

	@Override
	public void accept(final IJdbcSourceHealthEventHandler handler) {
		handler.onJdbcFetchingFailed(this);
	}

	@Override
	public Level getLevel() {
		// Always WARNING whatever the cause, unlike query failures, whose level depends on the
		// exception.
		return Level.WARNING;
	}

	/**
	 * Constructor.
	 *
	 * @param fetchingInfo Info about the fetching
	 * @param cause        cause of the failure
	 */
	public JdbcFetchingFailureEvent(final IJdbcFetchingInfo fetchingInfo, final Throwable cause) {
		super();
		this.fetchingInfo = fetchingInfo;
		// Neither argument is checked for null; Lombok @ToString includes both fields and @Getter
		// exposes getCause.
		this.cause = cause;
	}

}
