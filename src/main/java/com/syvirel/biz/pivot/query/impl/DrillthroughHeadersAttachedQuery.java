/*
 * Computes drillthrough headers synchronously for one pivot version: the constructor takes that
 * version's drillthrough executor, and each execute call asks it for the headers of the
 * originating query's locations and measures.
 */
package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.query.QueryException;

import java.util.List;

/**
 * Attached query processing {@link IDrillthroughHeadersQuery}.
 * 
 * 
 */
public class DrillthroughHeadersAttachedQuery
		extends ASyncAttachedQuery<List<IDrillthroughHeader>, IActivePivotVersion, IDrillthroughHeadersQuery> {

	/** The drillthrough executor used */
	protected IDrillthroughExecutor drillthroughExecutor;

	/**
	 * Default constructor.
	 * 
	 * @param originatingQuery the originating query
	 * @param pivotVersion the session
	 * 
	 */
	public DrillthroughHeadersAttachedQuery(
			final IDrillthroughHeadersQuery originatingQuery,
			final IActivePivotVersion pivotVersion) {
		super(originatingQuery, pivotVersion);
		// Reads the executor from the session the superclass stores, so it must follow the super
		// call; every later execute uses this same executor.
		this.drillthroughExecutor = this.session.getDrillthroughExecutor();
	}

	@Override
	public String getType() {
		return "DRILLTHROUGH_HEADERS";
	}

	@Override
	public List<IDrillthroughHeader> execute() throws QueryException {
		// Passes false, unlike the drillthrough continuous query, which passes true because it
		// needs headers only to pick the fields to read and build tuples.
		return this.drillthroughExecutor.executeHeaders(
				this.originatingQuery.getLocations(),
				this.originatingQuery.getMeasures(),
				false);
	}
}
