package com.syvirel.biz.pivot.query.missing;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Finds, among locations given as texts, those naming members that a version of a pivot does not
 * hold. It listens to the transactions of the pivot, which may add the missing members.
 */
public interface IMissingLocationsSolver extends ITransactionListener<IActivePivotTransactionInfo> {

	/**
	 * @param pivot the version of the pivot
	 * @param locations the locations, as texts
	 * @return the unresolved paths of each location naming missing members
	 */
	Map<ILocation, List<IUnresolvedPath>> solve(IActivePivotVersion pivot, Collection<ILocation> locations);

}
