/*
 * Binds a transaction opened on the external part to the composite version being built, so that
 * ending the composite transaction also ends the external one. Commit and rollback each check that
 * the transaction is still open, end the external transaction first, then tell the composite
 * manager, which publishes or drops the version and releases the shared lock, and only then mark
 * this transaction complete. Version pulls are forwarded to the external transaction alone.
 */
package com.ixdaro.database.composite.internal.refresh;

import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.composite.internal.version.UnpublishedCompositeDatabaseVersion;
import com.ixdaro.database.internal.refresh.AOpenedTransaction;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;

/**
 * Opened transaction on a composite database.
 */
public class CompositeOpenedTransaction
		extends AOpenedTransaction<CompositeDatabaseVersion> {

	/**
	 * Transaction opened on the external part of the composite database underlying
	 * {@link #transactionManager}.
	 */
	private final IOpenedTransaction<?> externalTransaction;
	/**
	 * Version under construction, relative to this transaction.
	 */
	private final UnpublishedCompositeDatabaseVersion nextVersion;

	/**
	 * The manager goes to the parent, which keeps it in the transactionManager field that commit
	 * and rollback call back into.
	 */
	public CompositeOpenedTransaction(
			IDataTransactionManager<?> transactionManager,
			IOpenedTransaction<?> externalTransaction,
			UnpublishedCompositeDatabaseVersion nextVersion
	) {
		super(transactionManager);
		this.externalTransaction = externalTransaction;
		this.nextVersion = nextVersion;
	}

	@Override
	public UnpublishedVersion<CompositeDatabaseVersion> getNewVersion() {
		return this.nextVersion;
	}

	@Override
	public void commit() {
		ensureTransactionOpen();
		// If the external commit throws, the manager is not called and this transaction is not
		// marked complete.
		externalTransaction.commit();
		this.transactionManager.commitTransaction();
		this.toCompleteState();
	}

	@Override
	public void rollback() {
		ensureTransactionOpen();
		externalTransaction.rollback();
		this.transactionManager.rollbackTransaction();
		this.toCompleteState();
	}

	@Override
	public void pullNewVersionWithSnapshotRefresh() {
		// Only the external transaction is refreshed here; nextVersion is not touched.
		externalTransaction.pullNewVersionWithSnapshotRefresh();
	}

	@Override
	public void pullNewVersion(IDataTransactionManager.ChangeHint hint) {
		externalTransaction.pullNewVersion(hint);
	}

	@Override
	public String toString() {
		return "CompositeOpenedTransaction(super=" + super.toString() + ", externalTransaction=" + externalTransaction
				+ ", nextVersion=" + nextVersion + ")";
	}

}
