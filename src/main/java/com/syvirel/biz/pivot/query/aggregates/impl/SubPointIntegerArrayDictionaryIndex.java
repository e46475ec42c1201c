package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IWritableIntegerArray;
import com.selsaren.index.impl.IntegerArray;
import com.syvirel.biz.pivot.query.aggregates.ISubPointIntegerArrayIndex;

import java.util.function.IntPredicate;

/**
 * A {@link ISubPointIntegerArrayIndex} based on integer arrays.
 *
 * It stores sub-points in a dictionary and attach the list of points
 * indexed by the sub-points to the sub-points.
 */
public class SubPointIntegerArrayDictionaryIndex implements ISubPointIntegerArrayIndex {

	/** Initial size of indices */
	public static final int DEFAULT_SIZE = 65536;

	/** Points of sub-points indices */
	protected final IFixedLengthIntegerArrayDictionary subsetPoints;
	/** Index of starting points */
	protected final IIntegerArray startingIndices;
	/** Index of linked points. */
	protected final IIntegerArray linkedIndices;

	/**
	 * @param subsetPoints Sub-points.
	 * @param startingIndices Starting points.
	 * @param linkedIndices Linked points
	 */
	SubPointIntegerArrayDictionaryIndex(
			IFixedLengthIntegerArrayDictionary subsetPoints,
			IIntegerArray startingIndices,
			IIntegerArray linkedIndices){
		// Layout: subsetPoints gives each distinct sub-point a position. startingIndices at that
		// position holds the first point, and linkedIndices at a point holds the next point with
		// the same sub-point, ending at Integer.MAX_VALUE.
		this.subsetPoints = subsetPoints;
		this.startingIndices = startingIndices;
		this.linkedIndices = linkedIndices;
	}

	@Override
	public void forEachMatchingPoints(int[] values, IntPredicate c) {

		// A negative position means the sub-point is unknown, so the predicate is never called.
		int next = this.subsetPoints.getPosition(values);
		if(next < 0){
			return;
		}

		next = this.startingIndices.getValue(next);

		do{
			// A false from the predicate stops the whole walk.
			if(!c.test(next)){
				return;
			}

			next = this.linkedIndices.getValue(next);
		} while (next != Integer.MAX_VALUE);
	}

	/**
	 * Creates a {@link SubPointIntegerArrayDictionaryIndex} from a map of points and a definition of sub-point.
	 *
	 * @param points Points to index.
	 * @param indices Coordinates of sub-points.
	 *
	 * @return the newly built {@link SubPointIntegerArrayDictionaryIndex}.
	 */
	public static SubPointIntegerArrayDictionaryIndex buildIndex(IFixedLengthIntegerArrayDictionary points, int[] indices){

		final int[] buffer = new int[indices.length];
		final int numPoints = points.size();

		final IntegerArrayDictionaryWithHash parameterPoints = new IntegerArrayDictionaryWithHash(buffer.length);
		final IWritableIntegerArray startingIndices = new IntegerArray(DEFAULT_SIZE, true);
		final IWritableIntegerArray linkedIndices = new IntegerArray(DEFAULT_SIZE, true);

		// Sub-point positions are handed out densely, so a newly mapped sub-point gets position ==
		// size.
		int size = 0;
		for (int p = 0; p < numPoints; p++) {

			//Index this point
			points.transferCoordinates(p, indices, buffer);
			final int pos = parameterPoints.map(buffer);

			// For example, the first point maps to 0 == size 0 and becomes a list head. A later
			// point with the same sub-point maps to 0 != 1 and is appended.
			if(pos != size){
				// Known sub-point: append the point at the end of its linked list
				int row = startingIndices.getValue(pos);
				int v;
				// Walking to the tail keeps each list in ascending point order, at the cost of a
				// walk per appended point. It relies on unset linkedIndices entries reading as
				// Integer.MAX_VALUE.
				while((v = linkedIndices.getValue(row)) != Integer.MAX_VALUE){
					row = v;
				}
				linkedIndices.set(row, p);
			} else {
				startingIndices.set(pos, p);
				size++;
			}
		}
		return new SubPointIntegerArrayDictionaryIndex(parameterPoints, startingIndices, linkedIndices);
	}
}
