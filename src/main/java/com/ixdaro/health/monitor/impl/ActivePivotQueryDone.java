package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event generated when a query has been successfully executed.
 */
public class ActivePivotQueryDone extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "query");
	
	final protected long duration;
	final protected IQuery<?> query;
	
	/**
	 * Constructor.
	 * @param duration duration
	 * @param query query executed
	 */
	public ActivePivotQueryDone(long duration, IQuery<?> query) {
		// Stored as given with no range check; getDuration reports it as milliseconds, so callers
		// must pass milliseconds.
		this.duration = duration;
		this.query = Objects.requireNonNull(query);
	}
	
	@Override
	public Level getLevel() {
		return Level.INFO;
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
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

	@Override
	public void accept(IActivePivotHealthEventHandler handler) {
		// The logging handler prints the full query for this event, but only the query type for
		// the failed and slow events.
		handler.onActivePivotQueryDone(this);
	}
	
}
