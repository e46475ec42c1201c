package com.syvirel.biz.pivot.query.impl;

import com.syvirel.fwk.query.IQuery;

/**
 * The query running an {@link ActivePivotSyncUtils.ASimpleAction action} on a version of a pivot.
 *
 * @param <T> the type of the result of the action
 */
public class ActivePivotSyncActionQuery<T> implements IQuery<T> {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the query. */
	public static final String PLUGIN_KEY = "ActivePivotSyncActionQuery";

	/** The action. */
	protected final transient ActivePivotSyncUtils.ASimpleAction<T> action;

	/**
	 * Creates a query without action, as the query manager does to know the supported query types.
	 */
	public ActivePivotSyncActionQuery() {
		this(null);
	}

	/**
	 * @param action the action
	 */
	public ActivePivotSyncActionQuery(ActivePivotSyncUtils.ASimpleAction<T> action) {
		this.action = action;
	}

	/**
	 * @return the action
	 */
	public ActivePivotSyncUtils.ASimpleAction<T> getAction() {
		return action;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return "ActivePivotSyncActionQuery [action=" + action + "]";
	}

}
