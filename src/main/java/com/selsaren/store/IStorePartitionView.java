package com.selsaren.store;

import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.ref.IConcreteReference;

import java.util.concurrent.ForkJoinTask;

/**
 * Base interface for a store partition.
 * <br> Defines access to the attributes of a store partition.
 */
public interface IStorePartitionView {

	/**
	 * Returns the store descriptor.
	 * @return the metadata of the store
	 */
	IStoreMetadata getStoreMetadata();

	/**
	 * @return the id of this partition
	 */
	int getPartitionId();

	/**
	 * @return the work load pool for executing tasks
	 */
	IMixedWorkloadPool getMixedWorkloadPool();

	/**
	 * @param task to submit to the worker pool to be executed in one of the worker
	 *             threads
	 */
	void submitTask(ForkJoinTask<?> task);

	/**
	 * @return the record set for this partition at this version.
	 */
	IRecordSetView getRecords();

	/**
	 * @param referenceId Id of the reference to get
	 * @return The content of the given reference.
	 */
	IConcreteReference getConcreteReference(int referenceId);
	
	/**
	 * @return the number of references
	 */
	int getReferenceCount();

	/**
	 * @return the unique indexes available on this partition.
	 */
	IUniqueRecordIndex[] getUniqueIndexes();

	/**
	 * @return the secondary indexes available on this partition.
	 */
	ISecondaryRecordIndex[] getSecondaryIndexes();

}
