/*
 * The constructor adds three entries to the plugin that the annotation declares for
 * IContinuousQuery, each pairing a key string and a description with a continuous query class.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * The extended plugin for {@link IContinuousQuery}.
 *
 */
@QuartetExtendedPlugin(intf = IContinuousQuery.class, description = "")
public class ContinuousQueryExtendedPlugin extends ExtendedPlugin<IContinuousQuery<?, ?>> {

	/**
	 * Constructor
	 */
	public ContinuousQueryExtendedPlugin() {
		super();
		// Each instance makes all three add calls here, so supporting another query kind means
		// another add call with its own key.
		add("DRILLTHROUGH", "Drillthrough continuous query", DrillthroughContinuousQuery.class);
		add("GET_AGGREGATES", "GetAggregates continuous query", GetAggregatesContinuousQuery.class);
		add("MULTI_GET_AGGREGATES", "MultiGetAggregates notification continuous query", MultiGetAggregatesNotificationContinuousQuery.class);
	}

}
