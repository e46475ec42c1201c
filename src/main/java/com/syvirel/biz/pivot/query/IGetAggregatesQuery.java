package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.fwk.query.IQuery;
import java.util.Collection;
import java.util.List;

/**
 * The query of the aggregates of measures on locations of a pivot.
 */
public interface IGetAggregatesQuery extends IQuery<ICellSet> {

	/**
	 * @return the id of the pivot, may be {@code null} for the pivot the query is given to
	 */
	String getPivotId();

	/**
	 * @return the locations
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return the measures
	 */
	Collection<String> getMeasureSelections();

	/**
	 * @return the measures defined for this query only, may be {@code null}
	 */
	Collection<IMeasureMemberDescription> getAdditionalMeasures();

	/**
	 * @return the context values of the query, may be {@code null}
	 */
	List<? extends IContextValue> getContextValues();

}
