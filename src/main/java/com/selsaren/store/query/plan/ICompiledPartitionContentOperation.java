package com.selsaren.store.query.plan;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;

/**
 * Operation on a set of rows to find the matching sub rows with criteria about a field of this partition.
 */
public interface ICompiledPartitionContentOperation extends ICompiledPartitionOperation {
	/**
	 * Filter the rows based on the given condition about the given field.
	 *
	 * @param partition Partition to filter rows from.
	 * @param rows rows to scan
	 * @param values values to find on the given field.
	 * @return filtered rows
	 */
	IBitmap search(IStorePartitionView partition, IBitmap rows, Object[] values);
}
