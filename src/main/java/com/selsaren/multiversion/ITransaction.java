package com.selsaren.multiversion;

/**
 * The pending changes on a {@link ITransactionalMultiVersion}, turned into a new version by a
 * commit.
 */
public interface ITransaction {

	/**
	 * @return {@code true} if the transaction holds no change
	 */
	boolean isEmpty();

	/**
	 * Validates the changes before they are committed.
	 *
	 * @param epoch the epoch of the version to create
	 */
	void prepareCommit(IEpoch epoch);

	/**
	 * Applies the changes.
	 *
	 * @param epoch the epoch of the created version
	 */
	void commit(IEpoch epoch);

	/**
	 * Drops the changes.
	 */
	void rollback();

}
