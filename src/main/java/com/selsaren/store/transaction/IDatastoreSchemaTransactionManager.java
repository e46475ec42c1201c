package com.selsaren.store.transaction;

import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;

import gnu.trove.map.TIntIntMap;

/**
 * The {@link IDatastoreSchemaTransactionManager} is responsible for managing transactions on a {@link IMultiVersionDatastoreSchema}.
 * Each transaction is identified by a transaction id.
 *
 */
public interface IDatastoreSchemaTransactionManager {

	/**
	 * @return The datastore managed by the datastore schema transaction manager.
	 */
	IMultiVersionDatastoreSchema getDatastoreSchema();

	/**
	 * Adds some records to a store.
	 *
	 * @param storeId The id of the store in which the records will be added.
	 * @param records The records that will be added.
	 * @param skipPartitioner Whether the partitioner should be skipped for these records.
	 */
	void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records, boolean skipPartitioner);

	/**
	 * Removes a single record from a store.
	 *
	 * @param storeId The id of the store from which the records will be removed.
	 * @param record The record reader that contains information about fields to remove.
	 */
	void removeRecord(int storeId, IRecordReader record);

	/**
	 * Deletes all records matching the query in the given store.
	 *
	 * @param storeId The id of the store from which to remove records.
	 * @param query A query that will be used to find the records to delete.
	 */
	void deleteWhere(int storeId, ICompiledQuery query);

	/**
	 * Drop entire partitions from a store.
	 *
	 * @param storeId The id of the store in which the partitions will be dropped
	 * @param partitionKeys The keys of the partitions to drop
	 */
	void dropPartitions(int storeId, TIntIntMap partitionKeys);

	/**
	 * Updates records in a store following a UpdateWhereTrigger logic.
	 *
	 * @param storeId The id of the store in which to update records.
	 * @param query A query on which to test records to update.
	 * @param procedure The procedure that will actually change the values of the fields.
	 * @param updatedFields The fields to update
	 */
	void updateWhere(int storeId, ICompiledQuery query, ITransactionManager.IUpdateWhereProcedure procedure, int[] updatedFields);

	/**
	 * Creates and register a new update where trigger. At commit-time, all the matched records are updated.
	 *
	 * @param name Name of the trigger to add
	 * @param storeId Id of the store containing the records to update
	 * @param selection The selection that feeds the trigger
	 * @param condition The filter that will apply on the selection to match records
	 * @param procedure The procedure that will actually update the values of the records
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be registered.
	 */
	void registerCommitTimeUpdateWhereTrigger(String name, int storeId, ISelection selection, ICondition condition,
											  ITransactionManager.IUpdateWhereProcedure procedure) throws DatastoreTransactionException;

	/**
	 * Creates and register a new update where trigger. The matched records are updated at insertion time.
	 *
	 * @param name Name of the trigger to add
	 * @param storeId Id of the store containing the records to update
	 * @param selection The selection that feeds the trigger
	 * @param condition The filter that will apply on the selection to match records
	 * @param procedure The procedure that will actually update the values of the records
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be registered.
	 */
	void registerInsertionTimeUpdateWhereTrigger(String name, int storeId, ISelection selection, ICondition condition,
												  ITransactionManager.IUpdateWhereProcedure procedure) throws DatastoreTransactionException;

	/**
	 * Unregisters an update where trigger.
	 *
	 * @param storeId Id of the store under which lies the trigger
	 * @param name Name of the trigger to unregister
	 * @param commitTimes Type of the trigger to unregister. True for a commit-time trigger, false for an insertion-time trigger
	 *
	 * @throws DatastoreTransactionException Exception thrown if the trigger cannot be unregistered.
	 */
	void unregisterUpdateWhereTrigger(int storeId, String name, boolean commitTimes) throws DatastoreTransactionException;

	/**
	 * Revert back to the designated version.
	 *
	 * @param version Target version
	 */
	void revertToVersion(IDatastoreSchemaVersion version);

	/**
	 * Starts the transaction with the given transaction id
	 * @param transactionId The transaction id which uniquely identifies the transaction
	 * @param storesIds The ids of the stores
	 * @param fieldIds The ids of the fields
	 * @param eventFieldIds The ids of the event fields
	 */
	void startTransaction(long transactionId, int[] storesIds, int[] fieldIds, int[] eventFieldIds);

	/**
	 * Fires the preparation to commit the transaction to the listeners.
	 *
	 * @param transactionId The transaction id which uniquely identifies the transaction
	 * @param infos Information describing the transaction to save.
	 */
	void prepareCommitTransaction(long transactionId, DatastoreSchemaTransactionInformation infos) throws DatastoreTransactionException;
	
	/**
	 * Commits a transaction.
	 * 
	 * @param transactionId The transaction id which uniquely identifies the transaction
	 * @param infos Information describing the transaction to save.
	 * @param commitEpochId The commit epoch
	 */
	void commitTransaction(long transactionId, DatastoreSchemaTransactionInformation infos, IEpoch commitEpochId)
			throws DatastoreTransactionException;
	
	/**
	 * Rolls back the transaction with the given transaction's id.
	 * 
	 * @param transactionId The transaction id which uniquely identifies the transaction
	 */
	void rollbackTransaction(long transactionId);

	/**
	 * Creates a new transaction id.
	 *
	 * @return The new transaction id.
	 */
	long createTransactionId();

	/**
	 * Returns the transaction id of a store.
	 *
	 * @param storeId The id of the store.
	 * @return The associated transaction id.
	 */
	long getStoreTransactionId(int storeId);

	/**
	 * Increments the transaction id of a store.
	 *
	 * @param storeId The id of the store.
	 */
	void incrementStoreTransactionId(int storeId);

	/**
	 * Fires the commit event to the listeners.
	 *
	 * @param modifiedStoreIds The store ids that are concerned by the event.
	 * @param transactionId The transaction's id which is committed
	 * @param commitEpoch the commit epoch
	 */
	void fireTransactionCommitted(int[] modifiedStoreIds, long transactionId, IEpoch commitEpoch);

	/**
	 * Fires the rollback event to the listeners.
	 *
	 * @param modifiedStoreIds The store ids that are concerned by the event.
	 * @param transactionId The transaction's id which is rolled back.
	 */
	void fireTransactionRolledBack(int[] modifiedStoreIds, long transactionId);

	/**
	 * Ends a transaction.
	 *
	 * @param transactionId The transaction id which uniquely identifies the transaction.
	 */
	void endTransaction(long transactionId);

	/**
	 * Adds a listener to listen to stores transactions.
	 *
	 * @param listener The transaction listener to add
	 */
	void addTransactionListener(ITransactionListener listener);

	/**
	 * Removes a listener.
	 *
	 * @param listener The listener to remove.
	 * @throws IllegalArgumentException If the listener is not attached to the datastore.
	 */
	void removeTransactionListener(ITransactionListener listener) throws IllegalArgumentException;

}
