package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

/**
 * Implementation of {@link IStoredMeasureHandler} interface for primitive measures.<br>
 * <br>
 * Gives an empty impact when analysis hierarchies are not supported, and a full refresh when the expansion overflowed.
 *
 */
public class StoredPrimitiveMeasureHandler extends AStoredMeasureHandler {

	/** serialVersionUID */
	private static final long serialVersionUID = 5700L;
	
	/** Plugin type associated to this {@link IStoredMeasureHandler} */
	public static final String PLUGIN_TYPE = "STORED_PRIMITIVE";

	/** Constructor.
	 *  @param pivot the associated pivot
	 * */
	public StoredPrimitiveMeasureHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	protected IImpact createImpact(ILocation location,IActivePivotTransactionInfo event, IExpandLocationsResult result, boolean analysisHierarchySupported) {
		// Checked first, so without analysis hierarchy support the impact is empty even when the
		// expansion overflowed, unlike StoredMeasureHandler which refreshes.
		if (!analysisHierarchySupported) {
			return Impact.EMPTY_IMPACT;
		}

		// On overflow the expanded locations are not used and the whole location is refreshed.
		if (result.hasOverflowed()) {
			return Impact.fullRefresh(location);
		} else {
			return new Impact(location, result.getExpandedLocations(), result.getRemovedLocationsCandidates());
		}
	}

}
