package com.syvirel.biz.pivot.transaction;

import java.util.concurrent.TimeoutException;

/**
 * Manager of transactions for an {@link IActivePivotSchema}.
 * 
 */
public interface IActivePivotSchemaTransactionManager extends ITransactionManager<IActivePivotSchemaTransactionInfo> {

	/**
	 * Clear a set of {@link IActivePivot}.
	 * 
	 * @param activePivotIds set of {@link IActivePivot} identifier (bit field).
	 * @throws ActivePivotTransactionException
	 */
	void clear(int activePivotIds) throws ActivePivotTransactionException;

	/**
	 * Waits until the manager has applied all pending contributions and broadcasted all
	 * corresponding notifications to its connected {@link ITransactionListener}s.
	 * <p>
	 * This method may be called multiple times in case of timeout.
	 * 
	 * @param timeoutMS maximum amount of time this method should wait in milliseconds.
	 * @throws TimeoutException if this method timed out
	 */
	void awaitNotifications(long timeoutMS) throws TimeoutException;

}
