package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.JdbcFetchingDoneEvent;
import com.ixdaro.health.monitor.impl.JdbcFetchingFailureEvent;

/**
 * Extension of {@link IHealthEventHandler} dedicated to {@link IJdbcHealthEvent JDBC-related events}.
 * <p>
 * In addition to handling the base {@link IHealthEvent} methods, this interface allows
 * to dispatch JDBC events to specific methods.
 * </p>
 *
 */
public interface IJdbcSourceHealthEventHandler extends IHealthEventHandler {

	/**
	 * Handle a {@link JdbcFetchingDoneEvent}.
	 *
	 * @param event JDBC event
	 */
	default void onJdbcFetchingDone(JdbcFetchingDoneEvent event) {
		// Unhandled JDBC events fall back to onUnknownEvent, so overriding is optional per event.
		onUnknownEvent(event);
	}

	/**
	 * Handle a {@link JdbcFetchingFailureEvent}.
	 *
	 * @param event JDBC event
	 */
	default void onJdbcFetchingFailed(JdbcFetchingFailureEvent event) {
		onUnknownEvent(event);
	}

	/**
	 * {@link IHealthEvent specialization} for JDBC events.
	 */
	public static interface IJdbcHealthEvent extends IHealthEvent {

		/**
		 * Accept JDBC-specific events only.
		 *
		 * @param handler JDBC-specific handler
		 */
		public void accept(IJdbcSourceHealthEventHandler handler);

		/**
		 * Dispatches to the JDBC-specific handler when possible.
		 *
		 * @param handler the JDBC-specific handler
		 */
		@Override
		public default void accept(final IHealthEventHandler handler) {
			// Handlers without JDBC support get the event through onUnknownEvent. The cast selects
			// the JDBC-specific overload.
			if (handler instanceof IJdbcSourceHealthEventHandler) {
				this.accept((IJdbcSourceHealthEventHandler) handler);
			} else {
				handler.onUnknownEvent(this);
			}
		}
	}
}
