package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * A {@link ITransaction} whose commit and rollback can run as tasks attached to a
 * {@link CountedCompleter}, which completes once the work is done.
 */
public interface IAsyncTransaction extends ITransaction {

	/**
	 * Validates the changes asynchronously.
	 *
	 * @param sync the completer that waits for the work
	 * @param epoch the epoch of the version to create
	 */
	void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * Applies the changes asynchronously.
	 *
	 * @param sync the completer that waits for the work
	 * @param epoch the epoch of the created version
	 */
	void asyncCommit(CountedCompleter<?> sync, IEpoch epoch);

	/**
	 * Drops the changes asynchronously.
	 *
	 * @param sync the completer that waits for the work
	 */
	void asyncRollback(CountedCompleter<?> sync);

}
