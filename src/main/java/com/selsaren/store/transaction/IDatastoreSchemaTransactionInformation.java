package com.selsaren.store.transaction;

import com.ixdaro.database.internal.schema.IDatabaseTransactionInformation;

/**
 * Interface representing information about the completion of a transaction.
 *
 */
public interface IDatastoreSchemaTransactionInformation extends IDatabaseTransactionInformation, IDatastoreTransactionStatistics {

	/**
	 * Returns an array with the ids of the stores concerned by the transaction.
	 *
	 * @return ordered stores ids
	 */
	int[] getLockedStores();

}
