package com.selsaren.store.transaction;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Utility interface providing fallback handlers for exceptions which might by thrown while managing transactions.
 *
 */
@FunctionalInterface
public interface ITransactionExceptionHandler {

	/**
	 * Function called whenever the opening of a transaction failed.
	 *
	 * <p>By default, the exception is wrapped and re-thrown.</p>
	 *
	 * @param e
	 * the exception thrown on transaction opening
	 *
	 * @throws IxdaRoRuntimeException wrapping the exception thrown on transaction opening
	 */
	default void onStartFailure(DatastoreTransactionException e) {
		// Each of these defaults rethrows the failure unchecked, so by default start, rollback and
		// commit failures propagate out of the handler. Override a method to log or swallow that
		// failure instead.
		throw new IxdaRoRuntimeException("Transaction start failed", e);
	}

	/**
	 * Function called whenever the rollback of a transaction failed.
	 *
	 * <p>By default, the exception is wrapped and re-thrown.</p>
	 *
	 * @param e
	 * the exception thrown on transaction rollback
	 *
	 * @throws IxdaRoRuntimeException wrapping the exception thrown on transaction rollback
	 */
	default void onRollbackFailure(DatastoreTransactionException e) {
		throw new IxdaRoRuntimeException("Transaction rollback failed", e);
	}

	/**
	 * Function called whenever the commit of a transaction failed.
	 *
	 * <p>By default, the exception is wrapped and re-thrown.</p>
	 *
	 * @param e
	 * the exception thrown on transaction commit
	 *
	 * @throws IxdaRoRuntimeException wrapping the exception thrown on transaction commit
	 */
	default void onCommitFailure(DatastoreTransactionException e) {
		// onExceptionInInstructions is the only abstract method, so a lambda supplies just that
		// one and keeps these three defaults.
		throw new IxdaRoRuntimeException("Transaction commit failed", e);
	}

	/**
	 * Function invoked whenever instructions executed during a transaction opened via
	 * {@link ITransactionManager#performInTransaction(IEditInstructions, ITransactionExceptionHandler, java.util.Properties, String...)}
	 * failed.
	 *
	 * <p>This function should handle the exception and verify whether the exception should be re-thrown or not.</p>
	 *
	 * @param exception the exception thrown on instruction executions during the transaction
	 */
	void onExceptionInInstructions(DatastoreTransactionException exception);

}
