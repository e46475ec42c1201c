package com.selsaren.store;

import com.ixdaro.store.IInternalStorePartitionVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.impl.StorePartitionBase;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

import java.util.List;

/**
 * Store partition that is multi-versioned.
 */
public interface IMultiVersionStorePartition
		extends ITransactionalMultiVersion,
		ICompressibleMultiVersion,
		IDroppableComponent {

	/**
	 * Covariant override returning the partition transaction type.
	 */
	@Override
	IStorePartitionTransaction getTransaction();

	/**
	 * Same transaction type as getTransaction, created when there is none.
	 */
	@Override
	IStorePartitionTransaction getOrCreateTransaction();

	/**
	 * Covariant override returning the internal partition version type.
	 */
	@Override
	IInternalStorePartitionVersion getMostRecentVersion();

	/**
	 * Commits a transaction.
	 *
	 * @param epoch Unique id of the version to commit
	 */
	@Override
	IStorePartitionVersion commit(IEpoch epoch);

	/**
	 * Same metadata type as the store, so field positions are read the same way.
	 */
	IStoreMetadata getMetadata();

	/**
	 * Id of this partition within its store. It falls in 0..getMaxPartitionId of the store.
	 */
	int getPartitionId();

	/**
	 * @return the content of this partition
	 */
	IStorePartitionContent getContent();

	/**
	 * Returns the concrete references of this partition.
	 */
	List<IMultiVersionConcreteReference> getConcreteReferences();

	/**
	 * Returns the mixed pool used by this partition to store its workloads.
	 *
	 * @return the mixed pool used by this partition to store its workloads
	 */
	IMixedWorkloadPool getMixedWorkloadPool();

	/**
	 * Like the record set's destroy, returns a Runnable for work that can complete in the
	 * background.
	 */
	Runnable destroy();

	StorePartitionBase getBase();

	/**
	 * Mirrors the store's transaction context methods for a single partition.
	 */
	void setTransactionContext(IDatastoreTransactionContext context) throws IllegalStateException;

	IDatastoreTransactionContext getTransactionContext();

	void unsetTransactionContext() throws IllegalStateException;

	/**
	 * Separate from destroy.
	 */
	void drop();

	/**
	 * Pairs with isInitialTransactionPossible, as on the store.
	 */
	void markInitialTransactionAsImpossible();

	boolean isInitialTransactionPossible();
}
