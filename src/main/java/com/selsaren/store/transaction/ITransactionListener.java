package com.selsaren.store.transaction;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.selsaren.multiversion.IEpoch;

/**
 * Listener that listens to datastore stores transactions which can be started, committed or rolled back once a listener has been
 * added to a transaction event source (e.g. {@link IDatastoreSchemaTransactionManager}).
 *
 */
public interface ITransactionListener {

	/**
	 * Method called when a transaction started on a datastore.
	 *
	 * @param transactionId
	 * the id of the started transaction
	 *
	 * @param information
	 * the information about the transaction being started
	 */
	void transactionStarted(long transactionId, TransactionInformation information);

	/**
	 * Method called when a transaction is committed on a datastore.
	 *
	 * @param transactionId
	 * the transaction which is committed
	 *
	 * @param commitEpochId
	 * identifier of the epoch created by the commit of the transaction
	 */
	void transactionCommitted(long transactionId, IEpoch commitEpochId);

	/**
	 * Method called when a transaction is rolled back on a datastore.
	 *
	 * @param transactionId
	 * the transaction which was rolled back
	 */
	void transactionRolledBack(long transactionId);

}
