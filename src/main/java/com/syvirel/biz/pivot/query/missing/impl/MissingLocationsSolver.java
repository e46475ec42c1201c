package com.syvirel.biz.pivot.query.missing.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default {@link IMissingLocationsSolver}: the locations are converted on the hierarchies of the
 * pivot, and the paths the conversion cannot resolve are reported. The results are kept for the
 * epoch they were computed on; a commit, which may add the missing members, forgets them.
 */
public class MissingLocationsSolver implements IMissingLocationsSolver {

	/** The results of the current epoch, by epoch and queried locations. */
	protected final Map<Long, Map<Collection<ILocation>, Map<ILocation, List<IUnresolvedPath>>>> results = new ConcurrentHashMap<>();

	@Override
	public Map<ILocation, List<IUnresolvedPath>> solve(IActivePivotVersion pivot, Collection<ILocation> locations) {
		return results
				.computeIfAbsent(pivot.getEpochId(), e -> new ConcurrentHashMap<>())
				.computeIfAbsent(List.copyOf(locations),
						l -> LocationUtil.convertLocations(pivot.getHierarchies(), l).getUnresolvedLocations());
	}

	@Override
	public void transactionStarted(String managerId, long transactionId) {
		// Nothing changes before the commit
	}

	@Override
	public void transactionRolledBack(String managerId, long transactionId) {
		// Nothing changed
	}

	@Override
	public void transactionCommitted(String managerId, long transactionId, IActivePivotTransactionInfo information) {
		results.clear();
	}

}
