/*
 * Gives a read-only partition version whose getters narrow the partition view's return types to
 * their version forms, and adds direct access to the key index.
 */
package com.selsaren.store;

import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.index.IUniqueRecordIndexVersion;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.ref.IConcreteReferenceVersion;

/**
 * Read-only interface of a partition version.
 */
public interface IStorePartitionVersion extends IStorePartitionView, IVersion, IMemoryMonitored {

	@Override
	IRecordSetVersion getRecords();

	@Override
	IConcreteReferenceVersion getConcreteReference(int referenceId);

	/**
	 * @return The version of the "key" index
	 */
	IUniqueRecordIndexVersion getKeyIndex();

	/**
	 * Narrows the view's index array type, so callers of a partition version get index versions
	 * without casting.
	 */
	@Override
	IUniqueRecordIndexVersion[] getUniqueIndexes();

	@Override
	ISecondaryRecordIndexVersion[] getSecondaryIndexes();

}
