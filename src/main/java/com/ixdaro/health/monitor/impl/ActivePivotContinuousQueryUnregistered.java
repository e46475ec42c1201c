/*
 * Records that a continuous query was unregistered, holding the non-null query at INFO level and
 * routing itself to the handler's unregistered callback through accept.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event generated when a continuous query is unregistered
 */
public class ActivePivotContinuousQueryUnregistered extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	/**
	 * Same set instance as the registered event's tags, so both events report identical tags.
	 */
	public static final Set<String> TAGS = ActivePivotContinuousQueryRegistered.TAGS;
	
	final protected IQuery<?> query;

	
	/**
	 * Constructor.
	 * @param query Query being unregistered
	 */
	public ActivePivotContinuousQueryUnregistered(IQuery<?> query) {
		// A null query fails here at construction, not later when a handler reads it.
		this.query = Objects.requireNonNull(query);
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}
	
	/**
	 * @return query that has been unregistered.
	 */
	public IQuery<?> getQuery() {
		return query;
	}
	
	@Override
	public Level getLevel() {
		return Level.INFO;
	}
	
	@Override
	public void accept(IActivePivotHealthEventHandler handler) {
		handler.onActivePivotContinuousQueryUnregistered(this);
	}

}
