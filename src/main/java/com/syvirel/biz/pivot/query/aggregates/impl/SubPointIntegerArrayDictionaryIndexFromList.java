package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.IWritableIntegerArray;
import com.selsaren.index.impl.IntegerArray;
import com.syvirel.biz.pivot.query.aggregates.ISubPointIntegerArrayIndex;

import java.util.function.IntPredicate;

/**
 * A {@link ISubPointIntegerArrayIndex} based on multiple {@link SubPointIntegerArrayDictionaryIndex}
 */
public class SubPointIntegerArrayDictionaryIndexFromList implements ISubPointIntegerArrayIndex {

	/** Array of all {@link SubPointIntegerArrayDictionaryIndex} built */
	protected final SubPointIntegerArrayDictionaryIndex[] indexList;

	public SubPointIntegerArrayDictionaryIndexFromList(SubPointIntegerArrayDictionaryIndex[] indexList) {
		this.indexList = indexList;
	}

	@Override
	public void forEachMatchingPoints(int[] values, IntPredicate c) {

		// Each sub-index is searched in turn for the same sub-point.
		for(int i = 0; i < indexList.length; i++){
			int next = indexList[i].subsetPoints.getPosition(values);
			if(next < 0){
				continue;
			}
			next = indexList[i].startingIndices.getValue(next);
			do{
				if(!c.test(next)){
					// A false from the predicate ends the search, and no further sub-index is
					// searched.
					return;
				}

				next = indexList[i].linkedIndices.getValue(next);
			} while (next != Integer.MAX_VALUE);
		}
	}

	/**
	 * Creates a {@link SubPointIntegerArrayDictionaryIndex} from a map of points and a definition of sub-point,
	 * parallelize the index creation by splitting the original dictionary and running equidistant indices.
	 * Each index will have the same capacity.
	 *
	 * @param points Points to index.
	 * @param indices Coordinates of sub-points.
	 * @param taskId Current task id
	 * @param tasksSize size of each task
	 *
	 * @return the newly built {@link SubPointIntegerArrayDictionaryIndex}.
	 */
	public static SubPointIntegerArrayDictionaryIndex buildSubIndex(IFixedLengthIntegerArrayDictionary points, int[] indices, int taskId, int tasksSize){

		final int[] buffer = new int[indices.length];
		final int numPoints = points.size();

		final IntegerArrayDictionaryWithHash parameterPoints = new IntegerArrayDictionaryWithHash(buffer.length);
		final IWritableIntegerArray startingIndices = new IntegerArray(tasksSize, true);
		final IWritableIntegerArray linkedIndices = new IntegerArray(tasksSize, true);

		int size = 0;
		int i = 0;
		// Task t covers points from t*tasksSize up to (t+1)*tasksSize or numPoints, whichever is
		// lower. With tasksSize 1000, task 2 covers 2000 to 2999.
		for (int p = taskId * tasksSize; p < numPoints && i < tasksSize; p++, i++) {

			//Index this point
			synchronized (points) {
				// Parallel tasks share the source dictionary, so coordinate reads are serialized
				// on it.
				points.transferCoordinates(p, indices, buffer);
			}
			final int pos = parameterPoints.map(buffer);

			// Point ids stay global, so heads and links store original dictionary positions rather
			// than offsets within the task.
			if(pos != size){
				// Known sub-point: append the point at the end of its linked list
				int row = startingIndices.getValue(pos);
				int v;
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
