package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.fwk.query.IQuery;
import java.util.Collection;
import java.util.List;

/**
 * The query of the headers of the drillthrough of locations of a pivot.
 */
public interface IDrillthroughHeadersQuery extends IQuery<List<IDrillthroughHeader>> {

	/**
	 * @return the id of the pivot
	 */
	String getPivotId();

	/**
	 * @return the context values of the query, may be {@code null}
	 */
	List<? extends IContextValue> getContextValues();

	/**
	 * @return the measures of the locations
	 */
	Collection<String> getMeasures();

	/**
	 * @return the locations
	 */
	Collection<ILocation> getLocations();

}
