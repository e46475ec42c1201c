/*
 * Builds the plugin that the annotation ties to IQuery: its constructor hands each query class to
 * the inherited add method, along with a string key and a short description.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsQuery;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin of queries.
 */
@QuartetExtendedPlugin(intf = IQuery.class, description = "")
public class QueryExtendedPlugin extends ExtendedPlugin<IQuery<?>> {

	/**
	 * Ten key, description and class triples follow the call to super; every key in the list is
	 * different.
	 */
	public QueryExtendedPlugin() {
		super();
		this.add("ActivePivotSyncActionQuery", "Sync action query", ActivePivotSyncActionQuery.class);
		this.add("DRILLTHROUGH", "Drillthrough query", DrillthroughQuery.class);
		// This line and the one above share the description "Drillthrough query", so only the key
		// tells their entries apart.
		this.add("MAP_DRILLTHROUGH", "Drillthrough query", MapDrillthroughQuery.class);
		this.add("DRILLTHROUGH_HEADERS", "Drillthrough headers query", DrillthroughHeadersQuery.class);
		this.add("EXPAND_LOCATIONS", "Expand locations query", ExpandLocationsQuery.class);
		this.add("GET_AGGREGATES", "GetAggregates query", GetAggregatesQuery.class);
		this.add("MAP_GET_AGGREGATES", "Map GetAggregates query", MapGetAggregatesQuery.class);
		this.add("MISSING_LOCATIONS", "Missing locations query", MissingLocationsQuery.class);
		this.add("MULTI_GET_AGGREGATES", "MultiGetAggregates notification query", MultiGetAggregatesNotificationQuery.class);
		this.add("STREAM_EVENT_PROCESSING", "Stream event processing query", StreamEventProcessingQuery.class);

	}

}
