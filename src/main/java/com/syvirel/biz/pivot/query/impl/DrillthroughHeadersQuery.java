package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.fwk.query.impl.AListQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Specify a query for extracting the available drillthrough headers given the specified context.
 *
 */
public class DrillthroughHeadersQuery extends AListQuery<IDrillthroughHeader> implements IDrillthroughHeadersQuery {

	/**
	 * Fixed serialization id, so serialized instances stay compatible as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 8218430469200304303L;

	/** The pivot ID */
	protected String pivotId;
	
	/** The set of measures */
	protected Collection<String> measures;
	
	/** Locations in which to compute the headers */
	protected Collection<ILocation> locations; 
	
	/** The context values to apply */
	protected List<? extends IContextValue> contextValues;

	/**
	 * Default constructor.
	 */
	public DrillthroughHeadersQuery() {
	}

	/**
	 * Constructor.
	 *
	 * @param measure Measure for which to retrieve the headers.
	 */
	public DrillthroughHeadersQuery(final String measure) {
		// A null measure gives null measures rather than a singleton holding null. The singleton
		// is immutable, so later changes must go through setMeasures.
		this(measure != null ? Collections.singleton(measure) : null);
	}

	/**
	 * Constructor.
	 *
	 * @param measures Measures for which to retrieve the headers.
	 */
	public DrillthroughHeadersQuery(final Collection<String> measures) {
		// Locations stay null when only measures are given.
		this(measures, null);
	}

	/**
	 * Constructor.
	 *
	 * @param measures Measures for which to retrieve the headers.
	 * @param locations Locations in which to execute the drill through.
	 */
	public DrillthroughHeadersQuery(final Collection<String> measures, final Collection<ILocation> locations) {
		// The collections are stored by reference, so later changes by the caller are visible to
		// this query.
		this.measures = measures;
		this.locations = locations;
	}
	
	@Override
	public String getPivotId() {
		return pivotId;
	}

	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	@Override
	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}
	
	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public String getType() {
		return "DRILLTHROUGH_HEADERS";
	}

	@Override
	public String toString() {
		// Lists every field, including the null ones.
		return "DrillthroughHeadersQuery [pivotId=" + pivotId + ", locations=" + locations + ", contextValues=" + contextValues + ", measures=" + measures + "]";
	}

}
