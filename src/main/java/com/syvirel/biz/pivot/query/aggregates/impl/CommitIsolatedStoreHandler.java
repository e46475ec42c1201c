/*
 * Continuous handler for commit events on one named store, with Boolean events. Every event
 * produces a full refresh of the given location, whatever the Boolean value. The stream key
 * combines the plugin type with the store name, so handlers for different stores get distinct
 * keys.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.fwk.types.impl.VariableExtendedPlugin;

/**
 * <p>
 * Handler listening for commits published on a specific store.
 * </p>
 * 
 */
public class CommitIsolatedStoreHandler extends AAggregatesContinuousHandler<Boolean> {
	private static final long serialVersionUID = 5708L;

	/** Plugin type */
	public static final String PLUGIN_TYPE = "STORE_TICK";

	protected final String storeName;

	/**
	 * Constructor.
	 * 
	 * @param pivot
	 *            the pivot
	 * @param storeName
	 *            storeName
	 */
	public CommitIsolatedStoreHandler(IActivePivotVersion pivot, String storeName) {
		super(pivot);
		this.storeName = storeName;
	}

	@Override
	public IImpact computeImpact(ILocation location, Boolean event) {
		// The event value is ignored, since any commit on the store invalidates the whole
		// location.
		return Impact.fullRefresh(location);
	}

	@Override
	public String getStreamKey() {
		return VariableExtendedPlugin.createVariablePluginKey(PLUGIN_TYPE, storeName);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}
}
