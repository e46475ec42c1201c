package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;

/**
 * A query computed for a database, with the model of its result.
 *
 * @param <F> the type of the resolved selected fields
 * @param <A> the type of the resolved aggregations
 */
public interface IComputedQuery<F extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/**
	 * Returns the model of the result of the query.
	 *
	 * @return the result model
	 */
	IResultModel<F, A> getResultModel();
}
