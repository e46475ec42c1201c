package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Processor of updates to an {@link IHierarchy}, coming either from the same processor or from {@link IHierarchyTransaction}.
 *
 */
public interface IHierarchyCollector extends IHierarchy {

	/**
	 * Objectifies a modification, in <code>counter</code>, to the coordinates <code>coordinates</code>.
	 * 
	 * @param coordinates 
	 * 				The modified coordinates
	 * @param counter 
	 * 				The modification (may be positive, negative or 0).
	 * @throws ContributionException
	 */
	void contributeMember(Object[] coordinates, long counter) throws ContributionException;

	/**
	 * Processes <code>bulk</code> to this, in bulk.
	 *  
	 * @param bulk
	 * 				The (possibly) bulky set of updates to this.
	 */
	void merge(IHierarchy bulk) throws MergeException;
}
