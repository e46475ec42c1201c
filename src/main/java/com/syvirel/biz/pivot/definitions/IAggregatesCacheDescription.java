package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * Configuration description for the aggregate cache.
 */
public interface IAggregatesCacheDescription extends IDescription, IClone<IAggregatesCacheDescription> {

	/**
	 * Get the size of the cache.
	 *
	 * @return the cache size
	 */
	Integer getSize();

	/**
	 * Set the size of the cache.
	 *
	 * @param cacheSize the cache size to set
	 */
	void setSize(final Integer cacheSize);

	/**
	 * Get the include mode of the cache, ie whether the aggregates cache is
	 * allowed or not for some measures.
	 *
	 * @return <code>true</code> if cache is allowed for <code>selectedMeasures</code>
	 */
	Boolean isIncludeMode();

	/**
	 * Set the include mode of the cache, ie whether the aggregates cache is
	 * allowed or not for some measures.
	 *
	 * @param includeMode <code>true</code> if allowed for
	 *                    <code>selectedMeasures</code>
	 */
	void setIncludeMode(final Boolean includeMode);

	/**
	 * Get the measures for which the include mode applies.
	 *
	 * @return the array of measure names
	 */
	String[] getSelectedMeasures();

	/**
	 * Set the measures for which the include mode applies.
	 *
	 * @param selectedMeasures the array of included measure names
	 */
	void setSelectedMeasures(final String[] selectedMeasures);

	/**
	 * Get the branches for which we accept to cache aggregates.
	 *
	 * @return the array of branch filter expressions
	 */
	String[] getBranches();

	/**
	 * Set the branches for which we may cache aggregates.
	 *
	 * @param branches the array of branch filter expressions
	 */
	void setBranches(final String... branches);

	/**
	 * Narrows the return type, so callers get an IAggregatesCacheDescription from clone without a
	 * cast.
	 */
	@Override
	IAggregatesCacheDescription clone();
}
