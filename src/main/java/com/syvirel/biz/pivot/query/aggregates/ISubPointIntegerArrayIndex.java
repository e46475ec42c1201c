package com.syvirel.biz.pivot.query.aggregates;

import java.util.function.IntPredicate;

/**
 * Utility interface that can be applied on {@link IElementIntegerIterableIndex} to
 * enable the fast retrieval of all points matching a given pattern.
 * Be careful though to understand that this structure does not support NE nor Range and that it only
 * applies to elements that have an ordinal.
 */
public interface ISubPointIntegerArrayIndex {

	/**
	 * Applies the {@code consumer} over each element of the index that matched one of the points matching the {@code pattern}.
	 * It is similar to {@link ISubPointLevelOrdinalIntegerArrayIndex#forEachMatchingPoints(int[], int, PointIntObjectConsumer)}
	 * but with a full point description
	 *
	 * @param pattern            pattern to find in the index, see {@link IHierarchyOrdinalEnumerator}
	 * @param consumer    action to apply on the matched elements of the index
	 */
	void forEachMatchingPoints(int[] pattern, IntPredicate consumer);

}
