package com.selsaren.agg;

import java.io.Serializable;

/**
 * The history of the contributions to an aggregate, for the aggregation functions whose aggregate
 * cannot be computed from the previous aggregate alone, such as a distinct count.
 */
public interface IHistory extends Serializable, Cloneable {

	/**
	 * Adds or removes a contribution.
	 *
	 * @param toRemove whether the contribution is removed
	 * @param parameters the contributed values
	 */
	void contribute(boolean toRemove, Object... parameters);

	/**
	 * Adds or removes all the contributions of another history.
	 *
	 * @param toRemove whether the contributions are removed
	 * @param historyToMerge the other history
	 */
	void merge(boolean toRemove, IHistory historyToMerge);

	/**
	 * @return the aggregate of the contributions
	 */
	Object getContent();

	/**
	 * @return a copy of this history
	 */
	IHistory clone();

}
