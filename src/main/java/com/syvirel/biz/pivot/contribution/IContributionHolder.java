package com.syvirel.biz.pivot.contribution;

import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IPointList;

/**
 * An object holding information about facts and associated points that need to be contributed.
 *
 * <p>This object holds sufficient information about the data of a single fact.
 * The levels computed from the custom dictionaries that associate a finite set of identifiers to elements in this object are called <i>standard levels</i>.
 *
 *
 */
public interface IContributionHolder<ValuesT extends IColumnarTable> {

	/**
	 * The identifier of the partition that was used to produce this holder.
	 * There is one holder per partition, this identifier can be used to differentiate them.
	 *
	 * @return the partition identifier.
	 */
	public int getPartitionId();

	/** Gets the rectangular array that contains for each contributed row the corresponding points, i.e. the IDs of the corresponding members for all standard levels. */
	public IPointList getPoints();

	/** Gets the measure values */
	public ValuesT getValues();

	/** Gets the number of contributions (facts) */
	public int size();
}
