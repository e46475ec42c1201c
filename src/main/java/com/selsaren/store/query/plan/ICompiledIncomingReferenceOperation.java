package com.selsaren.store.query.plan;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;

import java.util.List;

/**
 * Operation on a set of rows to follow incoming references for a given target partition.
 */
public interface ICompiledIncomingReferenceOperation extends ICompiledReferenceOperation {

	/**
	 * Transform the rows into rows travelling across an incoming reference.
	 *
	 * @param referencedPartition target partition
	 * @param sourcePartitions source partitions
	 * @param references reference to follow
	 * @param matchingRowHolder open places to matching row for nodes
	 * @return produced rows
	 */
	IBitmap proceed(
			IStorePartitionView referencedPartition,
			List<IStorePartitionView> sourcePartitions,
			List<IConcreteReference> references,
			IMatchingRowsHolder matchingRowHolder);
}
