package com.syvirel.fwk.logging.impl;

import java.util.Map;

/**
 * No constructor sets the type here, so callers must choose between MDX_TIMING_KEY and
 * MDX_DRILLTHROUGH_TIMING_KEY.
 */
public class MdxTiming extends ASnapshotQueryTiming {

	/**
	 * MDX ATiming type
	 */
	public static final String MDX_TIMING_KEY = "MDX";

	/**
	 * MDX ATiming type for drillthrough queries
	 */
	public static final String MDX_DRILLTHROUGH_TIMING_KEY = "MDX_DRILLTHROUGH";

	/**
	 * Total query time
	 */
	protected long queryTime;

	/**
	 * MDX query content .
	 */
	protected String mdx;

	/**
	 * Context values .
	 */
	protected Map<String, String> contextValues;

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
	 * @return the MDX ATiming query
	 */
	public String getMdx() {
		return mdx;
	}

	/**
	 * @param mdx the MDX to execute
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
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
		// The map is stored by reference, not copied.
		this.contextValues = contextValues;
	}

	

}
