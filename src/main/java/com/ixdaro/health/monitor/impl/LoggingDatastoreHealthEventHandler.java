/*
 * Writes one log line per datastore transaction event, each built from getGenericLog plus
 * transaction fields and logged at getLogLevel; any other event type makes onUnknownEvent throw.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IDatastoreHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.ILoggingHealthEventHandler;

/**
 * Logs datastore events.
 */
public class LoggingDatastoreHealthEventHandler implements IDatastoreHealthEventHandler, ILoggingHealthEventHandler {

	@Override
	public void onDatastoreTransactionStarted(DatastoreTransactionStarted t) {
		// The stores set is the one the event received, kept without a copy.
		LOGGER.log(getLogLevel(t)
				,getGenericLog(t)
				.append(" Transaction Started ")
				.append(" transaction_id=").append(t.getTransactionId())
				.append(" on_stores=").append(t.getStores())
				.toString());
	}
	
	@Override
	public void onDatastoreTransactionCommitted(DatastoreTransactionCommitted t) {
		// Both durations are milliseconds; transaction_duration was fixed when the event was
		// built, as current time minus the transaction's creation time.
		LOGGER.log(getLogLevel(t)
				,getGenericLog(t)
					.append(" Transaction Committed ")
					.append(" transaction_id=").append(t.getTransactionId())
					.append(" transaction_duration=").append(t.getTransactionDuration())
					.append("ms")
					.append(" commit_duration=").append(t.getCommitDuration())
					.append("ms")
					.toString());
	}
	
	@Override
	public void onUnknownEvent(IHealthEvent e) {
		// Throws so a non-datastore event sent here is reported instead of silently dropped.
		throw new IllegalStateException("This handler only accepts datastore events.");
	}

}
