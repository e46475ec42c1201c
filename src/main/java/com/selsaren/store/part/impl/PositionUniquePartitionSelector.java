/*
 * Selects partitions from one value per field. The constructor keeps only the index fields that
 * are also partitioning fields, together with their operands. At query time one position is taken
 * from each kept operand, and the partitioning is asked for the matching partition ids. Those ids
 * are then limited to the available partitions. An operand with no position gives an empty result.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

public class PositionUniquePartitionSelector implements IPartitionSelector {

	protected final IDictionaryOperand[] extractors;
	protected final int[] partitioningIndexFields;
	protected final IPartitioning partitioning;
	protected final IRecordFormat format;

	public PositionUniquePartitionSelector(
			int[] indexFields,
			IPartitioning partitioning,
			IDictionaryOperand[] operands,
			IRecordFormat format) {
		// Holds the positions in indexFields, not field indexes; the two arrays built below stay
		// aligned by those positions.
		int[] indexes = intersectIndexes(indexFields, partitioning.getPartitioningFields());
		final int[] partitioningIndexFields = new int[indexes.length];
		final IDictionaryOperand[] partitioningSelectors = new IDictionaryOperand[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			partitioningIndexFields[i] = indexFields[indexes[i]];
			partitioningSelectors[i] = operands[indexes[i]];
		}
		this.extractors = partitioningSelectors;
		this.partitioningIndexFields = partitioningIndexFields;
		this.partitioning = partitioning;
		this.format = format;
	}

	/**
	 * With indexFields {4, 7, 2} and partitioningFields {2, 4}, the result is {0, 2}, so the kept
	 * fields are {4, 2} with operands[0] and operands[2].
	 */
	protected int[] intersectIndexes(int[] indexFields, int[] partitioningFields) {
		TIntArrayList matches = new TIntArrayList();
		for (int i = 0; i < indexFields.length; i++) {
			if (QfsArrays.contains(partitioningFields, indexFields[i])) {
				matches.add(i);
			}
		}
		return matches.toArray();
	}
	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		int[] values = getValueAtIndexFields(parameters);
		// A null here means some operand yielded no position, so no partition can match.
		if (values == null) {
			return QIntEmptySet.INSTANCE;
		}
		TIntSet result = partitioning.getPossiblePartitionIds(partitioningIndexFields, values);
		result.retainAll(availablePartitions);
		return result;
	}
	/**
	 * Computes the values of the record fields corresponding to partitioning field, according to query parameters.
	 * 
	 * @param parameters Query parameters.
	 * @return The value of the partitioning fields corresponding to selectors,
	 * or null if the query does not match any partition.
	 */
	protected int[] getValueAtIndexFields(Object[] parameters) {
		int[] values = new int[partitioningIndexFields.length];
		for (int i = 0; i < partitioningIndexFields.length; i++) {
			TIntSet positions = extractors[i].getPositions(parameters);
			// An empty position set for any field ends the lookup at once and returns null.
			if (positions.isEmpty()) {
				return null;
			}
			// Only the first position the extractor returns is used for the field.
			values[i] = positions.iterator().next();
		}
		return values;
	}
	
}
