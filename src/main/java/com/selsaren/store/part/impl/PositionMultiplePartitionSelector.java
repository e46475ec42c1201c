/*
 * Finds the partitions a query can touch when one field may take several values: each dictionary
 * position extracted from the query parameters is looked up in the partitioning, the partition ids
 * are merged, and the union is then limited to the partitions available.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.set.TIntSet;

public class PositionMultiplePartitionSelector implements IPartitionSelector {
	
	protected final IDictionaryOperand extractor;
	protected final IPartitioning partitioning;
	protected final int fieldIndex;

	public PositionMultiplePartitionSelector(
			IDictionaryOperand extractor,
			IPartitioning partitioning,
			int indexField) {
		this.extractor = extractor;
		this.partitioning = partitioning;
		this.fieldIndex = indexField;
	}


	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		final TIntSet result = new QIntSet(availablePartitions.size(), -1);
		// Both arrays are reused on every position, and values[0] is overwritten each time before
		// the lookup.
		final int[] fields = {fieldIndex};
		final int[] values = new int[1];
		assert partitioning.canSkipPartitions(fields);
		extractor
		.getPositions(parameters)
		.forEach(value -> {
			values[0] = value;
			result.addAll(partitioning.getPossiblePartitionIds(fields, values));
			// Returning true keeps the iteration going over all extracted positions.
			return true;
		});
		// Drops the partitions that the partitioning allows but that are not in the available set.
		result.retainAll(availablePartitions);
		return result;
	}
	
	
}
