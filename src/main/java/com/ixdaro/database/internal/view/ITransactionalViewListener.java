package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;

/**
 * Interface defining listener methods for a transactional view, that is, a view that needs to react
 * on the states of transactions during which events (i.e. records added, deleted, updated, etc.) occur.
 * Each time the state of the transaction changes, the view receives a call on one of the methods
 * define on this interface.
 *
 */
public interface ITransactionalViewListener {

	/**
	 * Method triggered when a transaction starts.
	 *
	 * @param epochId            The epoch id of the transaction.
	 * @param transactionInfo    The transaction information
	 *                           associated with the transaction.
	 */
	void transactionStarted(IEpoch epochId, ITransactionInformation transactionInfo);

	/**
	 * Method triggered when a transaction commits.
	 *
	 * @param epochId            The epoch id of the transaction.
	 */
	void transactionCommitted(IEpoch epochId);

	/**
	 * Method triggered when a transaction is rolled back.
	 */
	void transactionRolledBack();

	/**
	 * Method triggered when an after commit task fails for this view.
	 *
	 * @param t            The throwable that has triggered this method.
	 * @return             An exception that will be thrown on the commit status await if this method
	 *                     throws an exception otherwise the commit status wait will throw back the
	 *                     original exception thrown by the failing after commit task.
	 */
	Exception onSelfFailure(final Throwable t);

	/**
	 * Get the order of the listener relatively to the other.
	 * <p>Smallest ordinal have the highest priority.
	 *
	 * @return the listener priority.
	 */
	default int getPriority() {
		// Defaults to 0, so listeners that do not override this share one priority and a negative
		// value moves a listener ahead of them.
		return 0;
	}

}
