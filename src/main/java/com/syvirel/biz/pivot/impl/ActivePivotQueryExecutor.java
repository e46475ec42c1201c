package com.syvirel.biz.pivot.impl;

/**
 * Default implementation of an {@link IActivePivotQueryExecutor}.
 */
public class ActivePivotQueryExecutor extends AActivePivotQueryExecutor {

	/** Plugin key */
	public static final String PLUGIN_KEY = "BASE";

	@Override
	public String getType() {
		// Key under which ActivePivotQueryExecutorExtendedPlugin registers this executor.
		return PLUGIN_KEY;
	}
}
