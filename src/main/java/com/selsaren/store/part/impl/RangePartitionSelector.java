package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.impl.IndexCompiledOperations;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.set.TIntSet;

/**
 * Selects partitions for range conditions. IndexCompiledOperations.forPoints walks the points that
 * the operands and parameters produce. Each point is looked up as the values of
 * partitioningFields, and the partition ids are merged. The union is then limited to the available
 * partitions.
 */
public class RangePartitionSelector implements IPartitionSelector {
	
	protected final IndexCompiledOperations.RangeOperands operands;
	protected final int[] partitioningFields;
	protected final IPartitioning partitioning;

	public RangePartitionSelector(
			IndexCompiledOperations.RangeOperands operands,
			IPartitioning partitioning,
			int[] indexFields) {
		this.operands = operands;
		this.partitioning = partitioning;
		// The index fields passed in become the fields each point is matched against.
		this.partitioningFields = indexFields;
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		TIntSet result = new QIntSet(availablePartitions.size(), -1);
		IndexCompiledOperations.forPoints(operands, parameters, point ->
			result.addAll(partitioning.getPossiblePartitionIds(partitioningFields, point))
		);
		// Partitions that are possible for some point but not available are removed.
		result.retainAll(availablePartitions);
		return result;
	}
}
