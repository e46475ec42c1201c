package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * A transaction that is currently opened.
 * Either {@link #commit()}ed or {@link #rollback()}ed to end it
 */
public interface IOpenedTransaction<V extends IInternalDatabaseVersion> {
	/**
	 * Commit the transaction.
	 */
	void commit();

	/**
	 * Rollback the transaction.
	 */
	void rollback();

	/**
	 * Retrieve the branch associated to the new version.
	 */
	default String getBranch() {
		// Derived from the new version's epoch, so it needs getNewVersion to return a version.
		return this.getNewVersion().getEpoch().getBranch();
	}

	/**
	 * Retrieve the newly created version.
	 */
	UnpublishedVersion<V> getNewVersion();

	/**
	 * Refreshes all channels fully, recomputes the delta,
	 * and reply every channel with the new deltas.
	 */
	void pullNewVersionWithSnapshotRefresh();

	/**
	 * Refreshes the channels corresponding to the tables given in the hint, recomputes the delta,
	 * and reply every table channel with the new deltas including the changes inferred by the ones.
	 *
	 * @param hint The hint with the change type and the list of tables to refresh.
	 */
	void pullNewVersion(IDataTransactionManager.ChangeHint hint);

}
