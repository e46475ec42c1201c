package com.ixdaro.database.commons.internal.query.resolution;

import java.util.List;

/**
 * The columns of the result of a query: its selected fields then its aggregations.
 *
 * @param <F> the type of the resolved selected fields
 * @param <A> the type of the resolved aggregations
 */
public interface IResultModel<F extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/**
	 * Returns the selected fields, in the order of the query.
	 *
	 * @return the selected fields
	 */
	List<F> getSelectionFields();

	/**
	 * Returns the aggregations, in the order of the query.
	 *
	 * @return the aggregations
	 */
	List<A> getAggregatedElements();
}
