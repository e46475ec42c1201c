package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.syvirel.fwk.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Event generated when a continuous query is updated
 */
public class ActivePivotContinuousQueryUpdated extends AAuthenticatedHealthEvent implements IActivePivotHealthEventHandler.IActivePivotHealthEvent{
	
	/**
	 * Same set instance as the Registered and Unregistered events.
	 */
	public static final Set<String> TAGS = ActivePivotContinuousQueryRegistered.TAGS;
	
	final protected IQuery<?> newQuery;
	final protected IQuery<?> oldQuery;

	
	/**
	 * Constructor.
	 * @param newQuery the updated query
	 * @param oldQuery the previous query, may be null
	 */
	public ActivePivotContinuousQueryUpdated(IQuery<?> newQuery, IQuery<?> oldQuery) {
		// Only the new query is required; a null one throws NullPointerException here.
		this.newQuery = Objects.requireNonNull(newQuery);
		// Not checked for null, since there may be no previous query; the logging handler then
		// prints old_query=null.
		this.oldQuery = oldQuery;
	}
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}
	
	/**
	 * @return the updated query.
	 */
	public IQuery<?> getNewQuery() {
		return newQuery;
	}
	
	/**
	 * @return the previous query.
	 */
	public IQuery<?> getOldQuery() {
		return oldQuery;
	}
	
	@Override
	public Level getLevel() {
		return Level.INFO;
	}
	
	@Override
	public void accept(IActivePivotHealthEventHandler handler) {
		handler.onActivePivotContinuousQueryUpdated(this);
	}

}
