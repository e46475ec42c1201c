package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughQueryContext;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Default {@link IDrillthroughQueryContext}: what the calculated columns of a drillthrough may know
 * of the query.
 */
public class DrillthroughQueryContext implements IDrillthroughQueryContext {

	/** The pivot id. */
	protected final String pivotId;
	/** The levels of each hierarchy of each dimension. */
	protected final Map<String, Map<String, List<ILevelInfo>>> dimensions;
	/** The queried locations. */
	protected final Collection<ILocation> locations;
	/** The context of the pivot. */
	protected final IContext context;
	/** The queried measures. */
	protected final Collection<String> measures;

	/**
	 * @param pivotId the pivot id
	 * @param dimensions the levels of each hierarchy of each dimension
	 * @param locations the queried locations
	 * @param context the context of the pivot
	 * @param measures the queried measures
	 */
	public DrillthroughQueryContext(
			String pivotId,
			Map<String, Map<String, List<ILevelInfo>>> dimensions,
			Collection<ILocation> locations,
			IContext context,
			Collection<String> measures) {
		this.pivotId = pivotId;
		this.dimensions = dimensions;
		this.locations = locations;
		this.context = context;
		this.measures = measures;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	@Override
	public Map<String, Map<String, List<ILevelInfo>>> getDimensions() {
		return dimensions;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public IContext getContext() {
		return context;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

}
