package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.DatastoreTransactionCommitted;
import com.ixdaro.health.monitor.impl.DatastoreTransactionStarted;

/**
 * Extension of {@link IHealthEventHandler} dedicated to {@link IDatastoreHealthEvent
 * datastoreconnector-related events}.
 * <p>
 * In addition to handling the base {@link IHealthEvent} methods, this interface allows
 * to dispatch datastoreconnector events to specific methods.
 * </p>
 *
 */
public interface IDatastoreHealthEventHandler extends IHealthEventHandler {

	/**
	 * Handle a {@link DatastoreTransactionStarted}.
	 *
	 * @param t {@link DatastoreTransactionStarted}
	 */
	default void onDatastoreTransactionStarted(DatastoreTransactionStarted t) {
		// Unhandled datastore events reach onUnknownEvent, so overriding is optional per event.
		onUnknownEvent(t);
	}

	/**
	 * Handle a {@link DatastoreTransactionCommitted}.
	 *
	 * @param t {@link DatastoreTransactionCommitted}
	 */
	default void onDatastoreTransactionCommitted(DatastoreTransactionCommitted t) {
		onUnknownEvent(t);
	}
	/**
	 * {@link IHealthEvent specialization} for datastore connector events.
	 */
	public static interface IDatastoreHealthEvent extends IHealthEvent {

		/**
		 * Dispatches to the datastore connector-specific handler when possible.
		 *
		 * @param handler the datastore connector-specific handler
		 */
		@Override
		public default void accept(final IHealthEventHandler handler) {
			// Handlers without datastore support still receive the event, through onUnknownEvent.
			if (handler instanceof IDatastoreHealthEventHandler) {
				// The cast selects the datastore-specific overload at compile time.
				this.accept((IDatastoreHealthEventHandler) handler);
			} else {
				handler.onUnknownEvent(this);
			}
		}

		/**
		 * Accept datastore-specific events only.
		 *
		 * @param handler the datastore connector-specific handler
		 */
		public void accept(IDatastoreHealthEventHandler handler);
	}
}
