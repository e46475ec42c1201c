package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event raised when an ActivePivot query failed.
 */
public class ActivePivotQueryFailed extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "query");
	
	final protected long duration;
	final protected IQuery<?> query;
	final protected Throwable cause;
	
	/**
	 * Constructor
	 * @param duration execution duration
	 * @param query query executed
	 * @param cause cause of the exception
	 */
	public ActivePivotQueryFailed(long duration, IQuery<?> query, Throwable cause) {
		this.duration = duration;
		this.query = Objects.requireNonNull(query);
		// Both query and cause must be non-null: getLevel reads the cause, and the logging handler
		// passes it as the throwable argument.
		this.cause = Objects.requireNonNull(cause);
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}
	
	@Override
	public Level getLevel() {
		// The level depends on the cause, so failed queries can log at different severities,
		// unlike the fixed WARNING of slow queries.
		return ServiceException.getLoggingLevel(cause);
	}
	
	/**
	 * @return duration in milliseconds of the query.
	 */
	public long getDuration() {
		return duration;
	}
	
	/**
	 * @return query that has been executed.
	 */
	public IQuery<?> getQuery() {
		return query;
	}
	
	/**
	 * @return cause of the failure.
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public void accept(IActivePivotHealthEventHandler handler) {
		handler.onActivePivotQueryFailed(this);
	}
}
