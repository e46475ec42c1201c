package com.selsaren.store;

import com.ixdaro.store.IInternalStoreVersion;
import com.selsaren.memory.ICompressible;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.store.transaction.DatastoreTransactionException;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;

/**
 * A datastore's user-facing table. It is composed of multiple partitions ({@link IMultiVersionStorePartition
 * StorePartitions}).
 *
 * <p>The partitions of this store all share the same global versioning: when a new version is created, a new version of
 * each partition is created.
 *
 * <p>Each store partition is locally smaller, and several calls on each partition can be issued in parallel. This
 * allows the datastore to be multi-threaded.
 *
 * <p>Transactions are scoped at the store level, and are therefore the same across all its partitions.
 */
public interface IMultiVersionStore
		extends ITransactionalMultiVersion,
		ICompressible {

	/**
	 * Return the metadata of the current store.
	 *
	 * @return the metadata of the current store
	 */
	IStoreMetadata getMetadata();

	/**
	 * Lock guarding partition-level work on this store.
	 */
	Lock getPartitionLock();

	/**
	 * Returns the latest version that has been committed.
	 *
	 * @return the latest version that has been committed
	 */
	@Override
	IInternalStoreVersion getMostRecentVersion();

	/**
	 * Sets the datastore transaction context for this store.
	 *
	 * @param transactionContext The datastore transaction context for this store.
	 * @throws IllegalStateException If this store is already involved in a datastore transaction
	 */
	void setTransactionContext(IDatastoreTransactionContext transactionContext) throws IllegalStateException;

	/**
	 * Unsets the datastore transaction context of this store.
	 *
	 * @throws IllegalStateException If this store is already not involved in a datastore transaction
	 */
	void unsetTransactionContext() throws IllegalStateException;

	/**
	 * Returns the datastore transaction context of this store.
	 *
	 * @return the datastore transaction context of this store.
	 */
	IDatastoreTransactionContext getTransactionContext();

	/**
	 * Synchronous commit of the store transaction. Per the type description, this creates a new
	 * version of each partition.
	 */
	@Override
	IInternalStoreVersion commit(IEpoch commitEpoch);

	/**
	 * Asynchronous counterpart of commit, run within the task tree of the given CountedCompleter.
	 */
	void asyncCommit(CountedCompleter<?> caller, IEpoch epoch);

	/**
	 * Store-level transaction. Per the type description, it is shared by all partitions.
	 */
	@Override
	IStoreTransaction getTransaction();

	@Override
	IStoreTransaction getOrCreateTransaction();

	/**
	 * Safely closes the current object.
	 */
	void destroy();

	/**
	 * The base holds the partition thread pool factory and the update-where trigger lists.
	 */
	IStoreBase getBase();

	/**
	 * Triggers registered on this store that run at commit time.
	 */
	List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos();

	/**
	 * Triggers registered on this store that run at insertion time.
	 */
	List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos();

	void registerCommitTimeUpdateWhereTrigger(IUpdateWhereInfo info)
			throws DatastoreTransactionException;

	void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo info)
			throws DatastoreTransactionException;

	/**
	 * isCommitTime selects which of the two trigger lists the name is removed from.
	 */
	void unregisterUpdateWhereTrigger(String name, boolean isCommitTime)
			throws DatastoreTransactionException;

	/**
	 * Pairs with isInitialTransactionPossible.
	 */
	void markInitialTransactionAsImpossible();

	boolean isInitialTransactionPossible();
}
