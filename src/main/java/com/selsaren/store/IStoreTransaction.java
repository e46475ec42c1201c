package com.selsaren.store;

import com.selsaren.multiversion.IAsyncTransaction;
import com.selsaren.store.impl.UpdateWhereInfo;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.syvirel.fwk.IPair;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;

/**
 * Interface controlling modifications of a {@link IStore} tuples.
 * <br> A transaction allows <em>adding</em>, <em>updating</em> and <em>removing</em> values from an
 * {@link IStore}.
 */
public interface IStoreTransaction extends IAsyncTransaction, IStore<IStorePartitionTransaction> {

	/**
	 * Returns the collection of concrete references whose end point is the store given as parameter.
	 *
	 * @param storeId id of the target store
	 * @return the collection of references as {@link IConcreteReferenceTransaction}
	 */
	Collection<IConcreteReferenceTransaction> getIncomingReferences(int storeId);

	/**
	 * Initiates the flush operation of the partitions of this store.
	 *
	 * @param awaiter the task to notify once the store has been flushed
	 */
	void flushStore(CountedCompleter<?> awaiter);

	/**
	 * Buffers a single record <i>add</i> operation to this transaction <i>log</i>.
	 *
	 * @param value the representation of the value to store
	 */
	void submitRecord(IRecordReader value);

	/**
	 * Applies the insertion time triggers then adds a (collection of) records to this store
	 * via this transaction.
	 *
	 * @param values record(s) to store.
	 */
	void applyInsertionTimeTriggersThenSubmit(IRecordBlock<? extends IRecordReader> values);

	/**
	 * Buffers, if possible, a single <em>add</em> operation to the transaction <i>log</i>.
	 *
	 * @param value the value to be added.
	 * @return <code>true</code> if the addition was taken into account, <code>false</code> otherwise.
	 */
	boolean submitRecordNonBlocking(IRecordReader value);

	/**
	 * Buffers a single remove operation to the transaction <i>log</i>, that will eventually cause the reader passed as
	 * argument, to be removed from this store.
	 *
	 * @param value representation of the object to be removed.
	 */
	void submitDeletion(IRecordReader value);

	/**
	 * Buffers an operation matching the query passed as argument, that will eventually result in all the records
	 * matched by that query being removed.
	 * @param query compiled query
	 */
	void submitDeleteWhere(ICompiledQuery query);

	/**
	 * Buffers an operation matching the query passed as argument and updating the records accordingly.
	 * @param updateWhereInfo The info required for the update.
	 */
	void submitUpdateWhere(UpdateWhereInfo updateWhereInfo);

	/**
	 * Reverts the store to the given version of the store.
	 * @param version Version of the store to revert to.
	 */
	void submitRevertToVersion(IStoreVersion version);

	/**
	 * Removes empty partitions.
	 */
	void dropEmptyPartitions();

	/**
	 * Drops all {@link IMultiVersionStorePartition partitions} whose identifiers are passed in the collection.
	 *
	 * @param partitionIdsToDelete ids of the partitions to be deleted
	 * @param deletedFromPartitionIds map of the partitions where their content moved at deletion time
	 */
	void dropPartitions(final TIntCollection partitionIdsToDelete, TIntIntMap deletedFromPartitionIds);

	/**
	 * @return the lock guarding the partitions of this store
	 */
	Lock getPartitionLock();

	/**
	 * Each entry pairs a list of int arrays with the dropped multi-version partition. The keys are
	 * primitive ints, so lookups avoid boxing.
	 */
	TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions();

	/**
	 * This returns the multi-version partition itself rather than a transactional or versioned
	 * view of it.
	 */
	IMultiVersionStorePartition getMultiVersionPartition(final int partitionID);

	/**
	 * This drops one partition given as an object, unlike dropPartitions, which takes ids. The
	 * returned information describes that single drop.
	 */
	IDroppedPartitionInformation dropPartition(final IMultiVersionStorePartition partition);

	/**
	 * This returns a read-only IStorePartitionVersion, not the IStorePartitionTransaction that
	 * this store type otherwise exposes for its partitions.
	 */
	IStorePartitionVersion getPartitionWithoutCreatingTransaction(final int partitionId);
}
