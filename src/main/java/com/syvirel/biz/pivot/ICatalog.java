package com.syvirel.biz.pivot;

import java.util.Set;

/**
 * Interface defining a catalog of active pivots.
 *
 */
public interface ICatalog {

	/**
	 * Getter for the catalog id
	 *
	 * @return the id of the catalog
	 */
	String getId();

	/**
	 * Getter for all the pivots managed by the catalog
	 *
	 * @return the ids of the pivots
	 */
	Set<String> getActivePivots();

	/**
	 * Getter for a specific active pivot
	 *
	 * @param pivotId the id of the pivot
	 * @return the multi version active pivot
	 */
	IMultiVersionActivePivot getActivePivot(String pivotId);
}
