package com.syvirel.biz.pivot.query;

import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import java.util.Map;

/**
 * An update of a continuous query that also gives the heads of the branches of the pivot.
 *
 * @param <R> the type of the results
 */
public interface IContinuousQueryUpdateWithBranches<R> extends IVersionedContinuousQueryUpdate<R> {

	/**
	 * @return the head of each branch, by branch name
	 */
	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

}
