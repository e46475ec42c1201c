/*
 * Builds a catalog of eight predefined attached query types. The constructor calls the inherited
 * add once per type, pairing a string key and a display name with the implementation class that
 * instances of that type are made from.
 */
package com.syvirel.fwk.query.impl;

import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionAttachedQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughAttachedQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersAttachedQuery;
import com.syvirel.biz.pivot.query.impl.ExpandLocationsAttachedQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesAttachedQuery;
import com.syvirel.biz.pivot.query.impl.MultiGetAggregatesNotificationAttachedQuery;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsAttachedQuery;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Provides a list of predefined {@code IAttachedQuery}.
 *
 */
public class AttachedQueryExtendedPlugin extends ExtendedPlugin< IAttachedQuery<?> > {

	/**
	 * Constructor
	 */
	public AttachedQueryExtendedPlugin() {
		super();
		// This is the only mixed-case key; every other key is upper case with underscores.
		this.add("ActivePivotSyncActionQuery",
				"Sync action attached query",
				ActivePivotSyncActionAttachedQuery.class);

		this.add("DRILLTHROUGH",
				"Drillthrough attached query",
				DrillthroughAttachedQuery.class);

		this.add("DRILLTHROUGH_HEADERS",
				"Drillthrough headers attached query",
				DrillthroughHeadersAttachedQuery.class);

		this.add("EXPAND_LOCATIONS",
				"Expand locations attached query",
				ExpandLocationsAttachedQuery.class);

		this.add("GET_AGGREGATES",
				"GetAggregates attached query",
				GetAggregatesAttachedQuery.class);

		this.add("MISSING_LOCATIONS",
				"Missing locations attached query",
				MissingLocationsAttachedQuery.class);

		// The key names the aggregates query, but the class registered is its notification
		// variant.
		this.add("MULTI_GET_AGGREGATES",
				"MultiGetAggregates notification attached query",
				MultiGetAggregatesNotificationAttachedQuery.class);
		
		// Registers the nested StreamEventProcessingAttachedQuery class rather than the enclosing
		// StreamEventProcessingQuery.
		this.add("STREAM_EVENT_PROCESSING",
				"Stream event processing attached query",
				StreamEventProcessingQuery.StreamEventProcessingAttachedQuery.class);
	}

}
