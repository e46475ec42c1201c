package com.ixdaro.database.composite.internal.refresh;

import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.composite.internal.version.UnpublishedCompositeDatabaseVersion;
import com.ixdaro.database.internal.refresh.ADataTransactionManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.IDatastore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;

/**
 * Transaction manager for composite databases.
 * <p>
 * This manager controls the {@link CompositeDatabaseVersion} of such databases. It delegates the transaction on the
 * external part of the data to the external transaction manager, and holds the shared lock for the whole duration of
 * the transaction.
 */
public class CompositeDataTransactionManager
		extends ADataTransactionManager<CompositeDatabaseVersion> {
	private static final String MISSING_OPENED_TRANSACTION = "No open transaction to work on";

	/**
	 * Lock used to guarantee that no schema operation occurs during transactions.
	 */
	private final Lock sharedLock;
	/**
	 * Datastore underlying the part of data that is stored locally.
	 */
	private final IDatastore internalDatastore;
	/**
	 * Accessor for the underlying {@link CompositeDatabaseVersion versions}.
	 */
	private final CompositeVersionAccessor versionAccessor;
	/**
	 * Transaction manager used to handle the transaction on the external part of data.
	 */
	private final IDataTransactionManager<? extends IInternalDatabaseVersion> externalTransactionManager;

	@Override
	public CompositeOpenedTransaction startTransactionOnBranch(String branch) {
		// The lock is taken before the external transaction starts and is still held when this
		// method returns. It is released only by commitTransaction or rollbackTransaction, or in
		// the catch below if startup fails.
		sharedLock.lock();
		IOpenedTransaction<?> externalTransaction = null;
		try {
			externalTransaction = externalTransactionManager.startTransactionOnBranch(branch);
			final UnpublishedVersion<? extends IInternalDatabaseVersion> newExternalVersion = externalTransaction.getNewVersion();
			final UnpublishedCompositeDatabaseVersion unpublishedVersion = versionAccessor.createNewUnpublishedVersion(
					newExternalVersion.getUnderlying()
			);
			final CompositeOpenedTransaction transaction = new CompositeOpenedTransaction(this, externalTransaction, unpublishedVersion);
			this.setCurrentTransaction(transaction);
			return transaction;
		} catch (Exception e) {
			// If the transaction could not start, roll back any started external transaction and
			// release the global lock immediately.
			try {
				if (externalTransaction != null) {
					externalTransactionManager.rollbackTransaction();
				}
			} finally {
				sharedLock.unlock();
			}
			throw new IxdaRoRuntimeException("Exception initiating a data transaction", e);
		}
	}

	@Override
	public void commitTransaction() {
		// With no open transaction this throws before touching the lock, so a stray commit cannot
		// release a lock that another holder owns.
		final IOpenedTransaction<CompositeDatabaseVersion> transaction = this.currentTransaction.get();
		if (transaction == null) {
			throw new IxdaRoRuntimeException(MISSING_OPENED_TRANSACTION);
		}
		// The new version is published before the current transaction is cleared and the lock is
		// released. This way no schema change can run until the new version is visible.
		versionAccessor.publishNewVersion(transaction.getNewVersion());
		this.currentTransaction.set(null);
		sharedLock.unlock();
	}

	@Override
	public void rollbackTransaction() {
		// Rollback publishes nothing, so the unpublished composite version is simply dropped.
		final IOpenedTransaction<CompositeDatabaseVersion> transaction = this.currentTransaction.get();
		if (transaction == null) {
			throw new IxdaRoRuntimeException(MISSING_OPENED_TRANSACTION);
		}
		this.currentTransaction.set(null);
		sharedLock.unlock();
	}

	@Override
	public CompletableFuture<Void> refreshV2() {
		// A refresh is refused while the local datastore has more than one head. It only proceeds
		// with a single head.
		if (internalDatastore.getHeads().size() > 1) {
			throw new IxdaRoRuntimeException("TODO: https://tracker.example/issues/5704");
		}
		return super.refreshV2();
	}

	public CompositeDataTransactionManager(
			Lock sharedLock,
			IDatastore internalDatastore,
			CompositeVersionAccessor versionAccessor,
			IDataTransactionManager<? extends IInternalDatabaseVersion> externalTransactionManager
	) {
		this.sharedLock = sharedLock;
		this.internalDatastore = internalDatastore;
		this.versionAccessor = versionAccessor;
		this.externalTransactionManager = externalTransactionManager;
	}

}
