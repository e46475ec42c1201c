/*
 * Declares the plugin point for query executors; its constructor registers the basic executor
 * class with a short label.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotQueryExecutor;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * {@link IActivePivotQueryExecutor} plugin point.
 */
public class ActivePivotQueryExecutorExtendedPlugin extends ExtendedPlugin<IActivePivotQueryExecutor> {

	public ActivePivotQueryExecutorExtendedPlugin() {
		super();

		// This key is the same "BASE" value that ActivePivotQueryExecutor.getType returns.
		add(ActivePivotQueryExecutor.PLUGIN_KEY, "Basic query executor", ActivePivotQueryExecutor.class);
	}
}
