package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.query.QueryException;
import java.util.Collections;
import java.util.Set;

/**
 * Expands the locations of an {@link ExpandLocationsQuery} on the members of a version of a pivot.
 */
public class ExpandLocationsAttachedQuery extends ASyncAttachedQuery<Set<ILocation>, IActivePivotVersion, ExpandLocationsQuery> {

	/**
	 * @param query the query
	 * @param session the version of the pivot
	 */
	public ExpandLocationsAttachedQuery(ExpandLocationsQuery query, IActivePivotVersion session) {
		super(query, session);
	}

	@Override
	public Set<ILocation> execute() throws QueryException {
		if (originatingQuery.getLocations() == null || originatingQuery.getLocations().isEmpty()) {
			return Collections.emptySet();
		}
		try {
			return LocationUtil.expandAll(session.getHierarchies(), originatingQuery.getLocations());
		} catch (RuntimeException e) {
			throw new QueryException(originatingQuery, e);
		}
	}

}
