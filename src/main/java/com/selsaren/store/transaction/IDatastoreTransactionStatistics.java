package com.selsaren.store.transaction;

/**
 * Interface with the statistics about a transaction.
 *
 */
public interface IDatastoreTransactionStatistics {

	/**
	 * Returns the statistics of a store in the transaction
	 *
	 * @param storeName the name of the store
	 *
	 * @return the statistics of the store
	 *
	 * @throws IllegalArgumentException If the storeName parameter refers to an unknown store.
	 */
	IStoreTransactionStatistics getStoreTransactionStatistics(String storeName) throws IllegalArgumentException;

	/**
	 * Returns the statistics of a store in the transaction
	 *
	 * @param storeId the Id of the store
	 *
	 * @return the statistics of the store
	 *
	 * @throws IllegalArgumentException If the storeId parameter refers to an unknown store.
	 */
	IStoreTransactionStatistics getStoreTransactionStatistics(int storeId) throws IllegalArgumentException;

}
