package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * A {@link ITransactionalMultiVersion} that can also commit and roll back asynchronously.
 */
public interface IAsyncTransactionalMultiVersion extends ITransactionalMultiVersion {

	/**
	 * Commits the transaction in progress asynchronously.
	 *
	 * @param sync the completer that waits for the commit
	 * @param epoch the epoch of the new version
	 */
	void asyncCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * Rolls back the transaction in progress asynchronously.
	 *
	 * @param sync the completer that waits for the rollback
	 */
	void asyncRollback(CountedCompleter<?> sync);

}
