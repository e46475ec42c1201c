package com.selsaren.store.query.plan;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.IRecordFormat;

/**
 * A compiled operation run on each partition of a store.
 */
public interface ICompiledPartitionOperation {

	/**
	 * @param baseStorePartitioning the partitioning of the base store of the query
	 * @param format the record format of the base store
	 * @return the selector of the partitions this operation can find rows in, <code>null</code> if it cannot tell
	 */
	IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format);

	/**
	 * @return <code>true</code> if this operation searches the content of a partition, as a
	 *         {@link ICompiledPartitionContentOperation}, <code>false</code> if it follows a reference,
	 *         as a {@link ICompiledReferenceOperation}
	 */
	boolean isContentOperation();

}
