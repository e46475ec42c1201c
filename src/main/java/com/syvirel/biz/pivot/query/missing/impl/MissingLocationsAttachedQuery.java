package com.syvirel.biz.pivot.query.missing.impl;

import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.fwk.query.QueryException;
import java.util.List;
import java.util.Map;

/**
 * Answers a {@link MissingLocationsQuery} on a version of a pivot, through the missing locations
 * solver of the pivot.
 */
public class MissingLocationsAttachedQuery
		extends ASyncAttachedQuery<Map<ILocation, List<IUnresolvedPath>>, IActivePivotVersion, MissingLocationsQuery> {

	/**
	 * @param query the query
	 * @param session the version of the pivot
	 */
	public MissingLocationsAttachedQuery(MissingLocationsQuery query, IActivePivotVersion session) {
		super(query, session);
	}

	@Override
	public Map<ILocation, List<IUnresolvedPath>> execute() throws QueryException {
		try {
			return session.getMissingLocationsSolver().solve(session, originatingQuery.getLocations());
		} catch (RuntimeException e) {
			throw new QueryException(originatingQuery, e);
		}
	}

}
