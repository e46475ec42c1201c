package com.selsaren.agg;

/**
 * An aggregation function whose aggregates are {@link IHistory histories} of the contributions.
 */
public interface IHistoryAggregationFunction extends IAggregationFunction {

	/**
	 * @param type the type of the contributed values
	 * @return a new empty history
	 */
	IHistory createHistory(int type);

}
