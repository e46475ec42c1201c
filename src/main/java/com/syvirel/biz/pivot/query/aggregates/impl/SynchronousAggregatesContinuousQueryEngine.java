package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;

/**
 * This implementation of {@link IAggregatesContinuousQueryEngine} treats every event on the
 * current thread, using {@link SynchronousEventPolicy} policy.
 */
public class SynchronousAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {

	/** Type of the Engine */
	public static final String PLUGIN_KEY = "SYNC";

	public SynchronousAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot) {
		// Each engine gets its own policy instance, which processes events on the calling thread.
		super(pivot, new SynchronousEventPolicy());
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
