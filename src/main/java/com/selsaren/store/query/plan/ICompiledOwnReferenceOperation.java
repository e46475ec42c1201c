package com.selsaren.store.query.plan;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;

/**
 * Operation on a set of rows to follow own references for a given source partition.
 */
public interface ICompiledOwnReferenceOperation extends ICompiledReferenceOperation {

	/**
	 * @return ordinal in the store where the source rows should be written
	 */
	int getReferenceId();

	/**
	 * Transform the rows from the source partition into rows of the target partition.
	 *
	 * @param sourcePartition partition to read data from
	 * @param targetPartition partition to write data for
	 * @param matchingRowsHolder open places to matching row for nodes
	 * @return matching rows (from the created parent node)
	 */
	IBitmap proceed(IStorePartitionView sourcePartition, IStorePartitionView targetPartition, IMatchingRowsHolder matchingRowsHolder);
}
