package com.syvirel.fwk.logging.impl;

import java.util.Collection;
import java.util.Map;

public class GaqTiming extends ASnapshotQueryTiming {

	public static final String TYPE = "GET_AGGREGATES";
	
	protected long queryTime;
	
	protected Collection<String> locations;

	protected Collection<String> measures;
	
	protected Collection<String> additionalMeasures;
	
	protected Map<String, String> contextValues;
	
	protected String pivot;
	
	/**
	 * Fixing the type at construction tells GAQ timings apart from MDX timings that share the same
	 * base.
	 */
	public GaqTiming() {
		this.type = TYPE;
	}

	/**
	 * @return the queryTime
	 */
	public long getQueryTime() {
		return queryTime;
	}

	/**
	 * @param queryTime the queryTime to set
	 */
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	/**
	 * @return the locations
	 */
	public Collection<String> getLocations() {
		return locations;
	}

	/**
	 * @param locations the locations to set
	 */
	public void setLocations(Collection<String> locations) {
		// The collection is kept by reference, so later changes made by the caller show through
		// this timing.
		this.locations = locations;
	}

	/**
	 * @return the measures
	 */
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * @param measures the measures to set
	 */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	/**
	 * @return the additionalMeasures
	 */
	public Collection<String> getAdditionalMeasures() {
		return additionalMeasures;
	}

	/**
	 * @param additionalMeasures the additionalMeasures to set
	 */
	public void setAdditionalMeasures(Collection<String> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	/**
	 * @return the pivot
	 */
	public String getPivot() {
		return pivot;
	}

	/**
	 * @param pivot the pivot to set
	 */
	public void setPivot(String pivot) {
		this.pivot = pivot;
	}

	/**
	 * @return the contextValues
	 */
	public Map<String, String> getContextValues() {
		return contextValues;
	}
	
	
	/**
	 * @param contextValues the contextValues to set
	 */
	public void setContextValues(Map<String, String> contextValues) {
		// The map is kept by reference as well, not copied, so it must not be modified after it
		// has been handed over.
		this.contextValues = contextValues;
	}
 
}
