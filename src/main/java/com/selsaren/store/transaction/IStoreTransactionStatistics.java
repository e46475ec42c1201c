package com.selsaren.store.transaction;

/**
 * Interface with the statistics about a transaction.
 *
 */
public interface IStoreTransactionStatistics {

	/**
	 * Returns the store name.
	 *
	 * @return The store name.
	 */
	String getStoreName();

	/**
	 * Returns the number of added records.
	 *
	 * @return The number of added records.
	 */
	long getNbAdded();

	/**
	 * Returns the number of updated records.
	 *
	 * @return The number of updated records.
	 */
	long getNbUpdated();

	/**
	 * Returns the number of deleted records.
	 *
	 * @return The number of deleted records.
	 */
	long getNbDeleted();

}
