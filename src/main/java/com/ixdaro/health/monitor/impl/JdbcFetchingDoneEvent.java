package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IJdbcSourceHealthEventHandler;
import com.selsaren.msg.jdbc.IJdbcFetchingInfo;

import java.util.logging.Level;

import lombok.Getter;
import lombok.ToString;

/**
 * Event triggered when a jdbc fetching operation has completed successfully.
 */
@Getter
@ToString
public class JdbcFetchingDoneEvent extends AJdbcHealthEvent {

	/**
	 * Info about the fetching.
	 */
	final protected IJdbcFetchingInfo fetchingInfo;

	@Override
	public void accept(final IJdbcSourceHealthEventHandler handler) {
		handler.onJdbcFetchingDone(this);
	}

	@Override
	public Level getLevel() {
		// Success is INFO; the failure counterpart uses WARNING.
		return Level.INFO;
	}

	/**
	 * Constructor.
	 *
	 * @param fetchingInfo Info about the fetching
	 */
	public JdbcFetchingDoneEvent(final IJdbcFetchingInfo fetchingInfo) {
		super();
		// Not checked for null; Lombok @Getter generates getFetchingInfo and @ToString prints this
		// field.
		this.fetchingInfo = fetchingInfo;
	}

}
