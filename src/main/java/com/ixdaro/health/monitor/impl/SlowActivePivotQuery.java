package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event raised when the duration of execution of an ActivePivot query exceeds
 * a limit.
 */
public class SlowActivePivotQuery extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "query");
	
	final protected long duration;
	final protected IQuery<?> query;
	/**
	 * The limit is an int and the duration a long; neither is checked here, so duration is not
	 * required to exceed the limit.
	 */
	final protected int timeLimit;
	
	/**
	 * Constructor.
	 * @param duration Query execution duration
	 * @param query Slow query
	 * @param timeLimit Slow limit
	 */
	public SlowActivePivotQuery(final long duration, final IQuery<?> query, final int timeLimit) {
		this.duration = duration;
		// A null query is rejected because the logging handler calls getType on it without a
		// check.
		this.query = Objects.requireNonNull(query);
		this.timeLimit = timeLimit;
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}
	
	@Override
	public Level getLevel() {
		// Fixed WARNING, one level above the INFO used by ActivePivotQueryDone.
		return Level.WARNING;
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
	 * @return time limit used to consider a query to be slow.
	 */
	public int getTimeLimit() {
		return timeLimit;
	}

	@Override
	public void accept(IActivePivotHealthEventHandler handler) {
		handler.onSlowActivePivotQuery(this);
	}
}
