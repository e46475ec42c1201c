package com.selsaren.store.transaction;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.NoTransactionException;

import java.util.Collection;
import java.util.Collections;

/**
 * Interface handling writing operations during a transaction.
 *
 */
public interface ITransactionalWriter {

	/**
	 * @return the {@link IDatastoreSchemaMetadata}
	 */
	IDatastoreSchemaMetadata getMetadata();

	// Addition

	/**
	 * Adds a collection of records to a store. This operation can only be performed during a
	 * transaction. Any changes done to the store will be seen only by this transaction until a
	 * {@link ITransactionManager#commitTransaction() commit occurs}.
	 *
	 * @param storeId         the id of the store to write to
	 * @param records         the list of records to add to the store
	 *
	 * @throws NoTransactionException if one of the given stores is not part of this transaction
	 * @throws IllegalArgumentException if the records are invalid
	 */
	void addAll(int storeId, Collection<Object[]> records) throws NoTransactionException, IllegalArgumentException;

	/**
	 * Adds a collection of records to a store. This operation can only be performed during a
	 * transaction. Any changes done to the store will be seen only by this transaction until a
	 * {@link ITransactionManager#commitTransaction() commit occurs}.
	 *
	 * @param storeName       the name of the store to write to
	 * @param records         the list of records to add to the store
	 *
	 * @throws NoTransactionException if one of the given stores is not part of this transaction
	 * @throws NullPointerException if storeName is null
	 * @throws IllegalArgumentException if the records are invalid or if they can't find the store
	 */
	default void addAll(String storeName, Collection<Object[]> records)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		// The name is resolved to an id on every call, so the id-based rules below apply after the
		// lookup. A failed lookup of a null or unknown name is raised before any record is handed
		// to the writer.
		addAll(getMetadata().getStoreId(storeName), records);
	}

	// Deletion

	/**
	 * Deletes a collection of records from a store. Records are identified by their key. The
	 * transaction fails if no records are found for a given key. If keys are duplicated and there
	 * is only one record with such a key, the transaction fails.
	 *
	 * @param storeId    the store where records are removed from
	 * @param keys       all the key tuples of the records to delete
	 *
	 * @throws NullPointerException if keys is null
	 * @throws IllegalArgumentException if keys is empty or if the tuples' size does not match the
	 *             key fields size
	 * @throws DatastoreTransactionException if the datastore is not in a state allowing the request
	 *             to be completed. Typically if the datastore is being shut down.
	 * @throws NoTransactionException if this method is not called during a transaction
	 */
	void removeAll(int storeId, Collection<Object[]> keys) throws DatastoreTransactionException, NoTransactionException;

	/**
	 * Deletes a collection of records from a store. Records are identified by their key. The
	 * transaction fails if no records are found for a given key. If keys are duplicated and there
	 * is only one record with such a key, the transaction fails.
	 *
	 * @param storeName  the name of the store where records are removed from
	 * @param keys       all the key tuples of the records to delete
	 * @throws NullPointerException if keys or storeName is null
	 * @throws IllegalArgumentException if keys is empty, if the tuples' size does not match the key
	 *             fields size, or if the store name is unknown
	 * @throws DatastoreTransactionException if the datastore is not in a state allowing the request
	 *             to be completed. Typically if the datastore is being shut down.
	 * @throws NoTransactionException if this method is not called during a transaction
	 */
	default void removeAll(String storeName, Collection<Object[]> keys)
			throws DatastoreTransactionException, NullPointerException, IllegalArgumentException, NoTransactionException {
		// The name is resolved to an id before any key is looked at. An unknown or null name
		// therefore fails before the checks on empty keys or tuple size run.
		removeAll(getMetadata().getStoreId(storeName), keys);
	}


	/**
	 * Converts this {@link ITransactionalWriter transactional writer} to an {@link ITransactionManager}.
	 *
	 * @return an {@link ITransactionManager}
	 * @throws UnsupportedOperationException if the {@link ITransactionalWriter transactional writer}is not an {@link ITransactionManager}.
	 */
	ITransactionManager asTransactionManager() throws UnsupportedOperationException;

	/**
	 * Adds a record to a store. This operation can only be performed during a transaction. Any
	 * changes done to the store will be seen only by this transaction until a
	 * {@link ITransactionManager#commitTransaction() commit occurs}.
	 *
	 * @param storeId         the id of the store to write to
	 * @param fieldValues     the values of the record to add
	 *
	 * @throws NoTransactionException if one of the given stores is not part of this transaction
	 * @throws IllegalArgumentException if the number of field values does not match the number of
	 *             store fields
	 */
	default void add(int storeId, Object[] fieldValues) throws NoTransactionException, IllegalArgumentException {
		// The record is wrapped in an immutable one-element list so single adds go through the
		// same validation as batch adds. A null fieldValues becomes a list holding one null, not a
		// null collection.
		addAll(storeId, Collections.singletonList(fieldValues));
	}

	/**
	 * Adds a record to a store. This operation can only be performed during a transaction. Any
	 * changes done to the store will be seen only by this transaction until a
	 * {@link ITransactionManager#commitTransaction() commit occurs}.
	 *
	 * @param storeName       the name of the store to write to
	 * @param fieldValues     the values of the record to add
	 *
	 * @throws NoTransactionException if one of the given stores is not part of this transaction
	 * @throws NullPointerException If storeName is null
	 * @throws IllegalArgumentException if the number of field values does not match the number of
	 *             store fields or if storeName does not exist
	 */
	default void add(String storeName, Object... fieldValues)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		// With no varargs values this passes an empty array, not null. The store name is resolved
		// first, so an unknown name fails before the field count is compared with the store
		// fields.
		add(getMetadata().getStoreId(storeName), fieldValues);
	}

	/**
	 * Deletes a record from the store. The record is identified by its key.
	 *
	 * @param storeId    the id of the store where records are removed from
	 * @param key        the tuple of the key field values
	 *
	 * @throws IllegalArgumentException if key is null or if the tuple size does not match the key
	 *             fields size
	 * @throws DatastoreTransactionException if the datastore is not in a state allowing the request
	 *             to be completed. Typically if the datastore is being shut down.
	 * @throws NoTransactionException if this method is not called during a transaction
	 */
	default void remove(int storeId, Object[] key)
			throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException {
		// A null key becomes a one-element list holding null rather than a null collection. The
		// rejection of a null key therefore has to come from the tuple checks in the id-based
		// removeAll.
		removeAll(storeId, Collections.singletonList(key));
	}

	/**
	 * Deletes a record from a store. The record is identified by its key.
	 *
	 * @param storeName  the name of the store where records are removed from
	 * @param key        the list of key fields values
	 * @throws NullPointerException if storeName is null
	 * @throws IllegalArgumentException if key is null or if the tuple size does not match the key
	 *             fields size
	 * @throws DatastoreTransactionException if the datastore is not in a state allowing the request
	 *             to be completed. Typically if the datastore is being shut down.
	 * @throws NoTransactionException if this method is not called during a transaction
	 */
	default void remove(String storeName, Object... key)
			throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException, NullPointerException {
		// An empty varargs call passes an empty key tuple, which then fails the key size check
		// against the store's key fields.
		remove(getMetadata().getStoreId(storeName), key);
	}

}
