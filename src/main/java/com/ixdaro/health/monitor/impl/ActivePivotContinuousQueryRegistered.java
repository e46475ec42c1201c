/*
 * Records that a continuous query was registered, holding the non-null query at INFO level; accept
 * calls the handler method matching this event type.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event generated when a continuous query is registered
 */
public class ActivePivotContinuousQueryRegistered extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	/**
	 * Not wrapped as unmodifiable, and the unregistered and updated events reuse this same
	 * instance, so changing it changes their tags too.
	 */
	public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "query","realtime");
	
	final protected IQuery<?> query;

	/**
	 * Constructor.
	 * @param query Query being registered
	 */
	public ActivePivotContinuousQueryRegistered(IQuery<?> query) {
		// Throws NullPointerException on a null query, so getQuery never returns null.
		this.query = Objects.requireNonNull(query);
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}
	
	/**
	 * @return query that has been registered.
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
		handler.onActivePivotContinuousQueryRegistered(this);
	}

}
