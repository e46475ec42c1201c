/*
 * Turns each ActivePivot health event into one log line: every callback starts from getGenericLog
 * for the event, appends event-specific key=value fields, and logs at getLogLevel of that event.
 * Events reach these callbacks through each event's accept, and any other event lands in
 * onUnknownEvent, which throws.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.ILoggingHealthEventHandler;

/**
 * Logs activepivot events.
 */
public class LoggingActivePivotHealthEventHandler implements IActivePivotHealthEventHandler, ILoggingHealthEventHandler {

	@Override
	public void onActivePivotQueryDone(ActivePivotQueryDone q) {
		// Appends the whole query object, whereas the slow and failed callbacks log only its type.
		LOGGER.log(getLogLevel(q), getGenericLog(q).append(" query=")
				.append(q.getQuery()).append(" execution_time=")
				.append(q.getDuration()).append("ms").toString());
	}

	@Override
	public void onSlowActivePivotQuery(SlowActivePivotQuery q) {
		// Only the query type is logged here, not the full query as in onActivePivotQueryDone.
		LOGGER.log(getLogLevel(q), getGenericLog(q).append(" query=")
				.append(q.getQuery().getType()).append(" execution_time=")
				.append(q.getDuration()).append("ms").toString());
	}

	@Override
	public void onActivePivotQueryFailed(ActivePivotQueryFailed q) {
		// The cause appears in the message text and is also passed as the Throwable argument, so
		// the logger receives the exception itself alongside the text.
		LOGGER.log(getLogLevel(q),
				getGenericLog(q).append(" query=")
						.append(q.getQuery().getType()).append(" execution_time=")
						.append(q.getDuration()).append("ms").append(" exception=").append(q.getCause())
						.toString(),
				q.getCause());
	}
	
	@Override
	public void onActivePivotContinuousQueryRegistered(
			ActivePivotContinuousQueryRegistered q) {
		LOGGER.log(getLogLevel(q), getGenericLog(q)
				.append(" Registered ")
				.append(" query=")
				.append(q.getQuery())
				.toString());		
	}
	
	@Override
	public void onActivePivotContinuousQueryUnregistered(
			ActivePivotContinuousQueryUnregistered q) {
		LOGGER.log(getLogLevel(q), getGenericLog(q)
				.append(" Unregistered ")
				.append(" query=")
				.append(q.getQuery())
				.toString());
	}
	
	@Override
	public void onActivePivotContinuousQueryUpdated(
			ActivePivotContinuousQueryUpdated q) {
		// old_query may be null, since the updated event's constructor accepts a null previous
		// query.
		LOGGER.log(getLogLevel(q), getGenericLog(q)
				.append(" Updated ")
				.append(" new_query=")
				.append(q.getNewQuery())
				.append(" old_query=")
				.append(q.getOldQuery())
				.toString());
	}

  @Override
  public void onActivePivotTransactionStarted(ActivePivotTransactionStartedEvent event) {
    // Example: transaction 7 with no database transaction id logs "ActivePivot transaction 7
    // started."; with id db-3 it logs "ActivePivot transaction 7 started, fired by database
    // transaction db-3".
    LOGGER.log(getLogLevel(event),
        getGenericLog(event).append(" ActivePivot transaction ").append(event.getTransactionId())
            .append(" started").append(event.getDatabaseTransactionId() == null
                ? "."
                : ", fired by database transaction " + event.getDatabaseTransactionId())
            .toString());
  }

  @Override
  public void onActivePivotTransactionCommitted(ActivePivotTransactionCommittedEvent event) {
    // Example: transaction 7 committed on epoch 12 logs "ActivePivot transaction 7 was
    // successfully committed on epoch 12.".
    LOGGER.log(getLogLevel(event),
        getGenericLog(event).append(" ActivePivot transaction ").append(event.getTransactionId())
            .append(" was successfully committed on epoch ").append(event.getEpochId()).append(".")
            .toString());
  }

  @Override
  public void onActivePivotTransactionRolledBack(ActivePivotTransactionRolledBackEvent event) {
    // The epoch logged is the one the database was reset to, not the failed transaction's own
    // epoch.
    LOGGER.log(getLogLevel(event),
        getGenericLog(event).append(" ActivePivot transaction ").append(event.getTransactionId())
            .append(" was successfully rolled-back.")
            .append(" The database is once again set to previous epoch ")
            .append(event.getDatabaseRollBackEpochId()).toString());
  }
	
	@Override
	public void onUnknownEvent(IHealthEvent e) {
		// Throws rather than ignoring, so a non-ActivePivot event routed to this handler fails
		// loudly.
		throw new IllegalStateException("This handler only accepts activepivot events.");
	}

}
