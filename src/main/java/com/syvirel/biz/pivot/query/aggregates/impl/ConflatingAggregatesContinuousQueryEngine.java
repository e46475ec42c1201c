package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;

/**
 * <p>
 * Continuous query engine that conflates the incoming stream events
 * before they are handled, through a {@link ConflatingEventPolicy}.
 * 
 */
public class ConflatingAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {
	/** The plugin key */
	public static final String PLUGIN_KEY = "CONFLATE";

	/**
	 * Constructor
	 * 
	 * @param pivot
	 *            The pivot
	 */
	public ConflatingAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot) {
		// Each engine gets its own conflating policy and conflation engine, built on the same
		// pivot.
		super(pivot, new ConflatingEventPolicy(new ConflationEventEngine(pivot)));

	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
