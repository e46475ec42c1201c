package com.selsaren.store;

import com.selsaren.index.ISecondaryRecordIndexTransaction;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReferenceTransaction;

import java.util.concurrent.CountedCompleter;

/**
 * Read/write interface of a store partition, extending the
 * {@link IStorePartitionView} interface.
 * @see IStorePartitionVersion
 */
public interface IStorePartitionTransaction extends IStorePartitionView, ITransaction {

	/**
	 * @return the context of this partition
	 */
	IDatastoreTransactionContext getContext();

	/**
	 * Flushes a single store partition, asynchronously,
	 * without waiting for the completion of other queued tasks for the same store
	 * partition.
	 * @param awaiter    the counted completer to be notified when the flush has
	 *                   been completed
	 * @return <code>true</code> if the flush task for this partition was submitted,
	 *         <code>false</code> if the flush task could not be submitted
	 */
	boolean flushPartitionNonBlocking(CountedCompleter<?> awaiter);

	/**
	 * Flushes a single store partition, then waits for the
	 * completion of the flush task. This blocks the thread.
	 */
	void flushPartitionAndAwait();

	/**
	 * Returns the {@link IStorePartitionUpdate partition update} to be shared by
	 * all the work units of a transaction.
	 * @return the current update object.
	 */
	IStorePartitionUpdate getImpact();

	/**
	 * This narrows the view's record set to its transactional form, so code holding a partition
	 * transaction gets the writable set without a cast. Implementations must return this narrower
	 * type.
	 */
	@Override
	IRecordSetTransaction getRecords();

	/**
	 * This is the same narrowing for a reference. The id is passed straight through to the
	 * transactional reference of this partition.
	 */
	@Override
	IConcreteReferenceTransaction getConcreteReference(int referenceId);

	/**
	 * Java arrays are covariant, so this array can be used where an IUniqueRecordIndex[] is
	 * expected. If its runtime type is the narrower array, storing any other index kind into it
	 * through the base type throws ArrayStoreException.
	 */
	@Override
	IUniqueRecordIndexTransaction[] getUniqueIndexes();

	/**
	 * The same covariant-array rule applies to the secondary indexes. Elements written through the
	 * base array type must still be transactional secondary indexes.
	 */
	@Override
	ISecondaryRecordIndexTransaction[] getSecondaryIndexes();

	/**
	 * Buffers a single <em>add</em> operation to the transaction <i>log</i>.
	 *
	 * @param record the record to be added.
	 */
	void submitRecord(final IRecordReader record);

	/**
	 * Buffers, if possible, a single <em>add</em> operation to the transaction
	 * <i>log</i>.
	 * @param record the record to be added.
	 * @return <code>true</code> if the addition was taken into account,
	 *         <code>false</code> otherwise.
	 */
	boolean submitRecordNonBlocking(final IRecordReader record);

	/**
	 * Buffers a single remove operation to the transaction <i>log</i>, that will
	 * eventually cause the reader passed as argument, to be removed from this
	 * store.
	 *
	 * @param record representation of the record to be deleted.
	 */
	void submitDeletion(final IRecordReader record);

	/**
	 * @param query compiled query
	 */
	void submitDeleteWhere(ICompiledQuery query);

	/**
	 * @param info
	 *            The execution info required for the update.
	 */
	void submitUpdateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo info);

	/**
	 * @param version Version of the store to revert to.
	 */
	void submitRevertToVersion(IStorePartitionVersion version);

	/**
	 * Adds a record to the store.
	 *
	 * @param record the record to add to the store.
	 * @param impact an argument recording the impact of an underlying
	 *               update.
	 */
	void addRecord(final IRecordReader record, IStorePartitionUpdate impact);

	/**
	 * Deletes a record from the store.
	 *
	 * @param reader the deleted record representation
	 * @param impact an argument updated with the effect of this operation.
	 */
	void deleteRecord(IRecordReader reader, IStorePartitionUpdate impact);

	/**
	 * Deletes a record from the store.
	 *
	 * @param record_id record id of the deleted record
	 * @param reader    the deleted record representation
	 * @param impact    an argument updated with the effect of this
	 *                  operation.
	 */
	void deleteRecord(final int record_id, final IRecordReader reader, IStorePartitionUpdate impact);

	/**
	 * Deletes all records matched by the cursor.
	 *
	 * @param cursor iterator on a sequence of records to delete
	 * @param impact an argument updated with the effect of this operation.
	 */
	void deleteWhere(ICursor cursor, IStorePartitionUpdate impact);

	/**
	 * Updates the records matched by the given update where.
	 * @param info   The execution info required for the update.
	 * @param impact an argument updated with the effect of this operation.
	 */
	void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo info, IStorePartitionUpdate impact);

	/**
	 * Describes whether this transaction is creating an initial version or modifying an
	 * existing one.
	 *
	 * @return the type of this transaction
	 */
	TransactionType getType();

	/**
	 * @return <code>true</code> if the partition at the end of the transaction is empty
	 */
	boolean isPartitionEmpty();

}
