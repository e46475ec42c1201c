package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.fwk.query.impl.AListQuery;
import java.util.Collection;
import java.util.List;

/**
 * Default {@link IDrillthroughQuery}: by default all the rows are returned, formatted.
 */
public class DrillthroughQuery extends AListQuery<IDrillthroughRow> implements IDrillthroughQuery {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the query. */
	public static final String PLUGIN_KEY = "DRILLTHROUGH";

	/** The id of the pivot. */
	protected String pivotId;
	/** The locations. */
	protected Collection<ILocation> locations;
	/** The measures of the locations. */
	protected Collection<String> measures;
	/** The context values. */
	protected List<? extends IContextValue> contextValues;
	/** The index of the first row returned. */
	protected int firstResult = 0;
	/** The maximum number of rows, {@code -1} for no limit. */
	protected int maxResults = -1;
	/** Whether the values are formatted. */
	protected boolean formatted = true;
	/** The MDX the query comes from. */
	protected String mdx;

	/**
	 * Creates an empty query.
	 */
	public DrillthroughQuery() {
	}

	/**
	 * @param locations the locations
	 * @param measures the measures of the locations
	 */
	public DrillthroughQuery(Collection<ILocation> locations, Collection<String> measures) {
		this.locations = locations;
		this.measures = measures;
	}

	/**
	 * @param locations the locations
	 * @param measures the measures of the locations
	 * @param firstResult the index of the first row returned
	 * @param maxResults the maximum number of rows, {@code -1} for no limit
	 */
	public DrillthroughQuery(Collection<ILocation> locations, Collection<String> measures, int firstResult, int maxResults) {
		this(locations, measures);
		this.firstResult = firstResult;
		this.maxResults = maxResults;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	/**
	 * @param pivotId the id of the pivot
	 */
	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	/**
	 * @param locations the locations
	 */
	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * @param measures the measures of the locations
	 */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	@Override
	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	/**
	 * @param contextValues the context values
	 */
	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public int getFirstResult() {
		return firstResult;
	}

	/**
	 * @param firstResult the index of the first row returned
	 */
	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	@Override
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * @param maxResults the maximum number of rows, {@code -1} for no limit
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	@Override
	public boolean getIsFormatted() {
		return formatted;
	}

	/**
	 * @param formatted whether the values are formatted
	 */
	public void setIsFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	@Override
	public String getMdx() {
		return mdx;
	}

	/**
	 * @param mdx the MDX the query comes from
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return "DrillthroughQuery [pivotId=" + pivotId + ", locations=" + locations + ", measures=" + measures
				+ ", firstResult=" + firstResult + ", maxResults=" + maxResults + ", contextValues=" + contextValues + "]";
	}

}
