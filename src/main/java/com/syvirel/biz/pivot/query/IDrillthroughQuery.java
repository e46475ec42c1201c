package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.query.IQuery;
import java.util.Collection;
import java.util.List;

/**
 * The query of the facts contributing to locations of a pivot.
 */
public interface IDrillthroughQuery extends IQuery<List<IDrillthroughRow>> {

	/**
	 * @return the id of the pivot
	 */
	String getPivotId();

	/**
	 * @return the locations
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return the measures of the locations
	 */
	Collection<String> getMeasures();

	/**
	 * @return the context values of the query, may be {@code null}
	 */
	List<? extends IContextValue> getContextValues();

	/**
	 * @return the index of the first row returned
	 */
	int getFirstResult();

	/**
	 * @return the maximum number of rows, {@code -1} for no limit
	 */
	int getMaxResults();

	/**
	 * @return whether the values are formatted
	 */
	boolean getIsFormatted();

	/**
	 * @return the MDX the query comes from, may be {@code null}
	 */
	String getMdx();

}
