package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

/**
 * Default implementation of {@link IStoredMeasureHandler} interface.<br>
 * <br>
 * Falls back to a full refresh when the expansion overflowed or analysis hierarchies are not supported.
 *
 */
public class StoredMeasureHandler extends AStoredMeasureHandler {

	/** serialVersionUID */
	private static final long serialVersionUID = 5700L;
	
	/** Plugin type associated to this {@link IStoredMeasureHandler} */
	public static final String PLUGIN_TYPE = "STORED";

	/**
	 * Constructor.
	 *
	 * @param pivot the associated pivot
	 *
	 */
	public StoredMeasureHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	protected IImpact createImpact(ILocation location,IActivePivotTransactionInfo event, IExpandLocationsResult result, boolean analysisHierarchySupported) {
		// An incremental impact needs both a complete expansion and support for analysis
		// hierarchies; failing either, the whole location is refreshed.
		if (!result.hasOverflowed() && analysisHierarchySupported) {
			return new Impact(location, result.getExpandedLocations(), result.getRemovedLocationsCandidates());
		} else {
			return Impact.fullRefresh(location);
		}
	}

}
