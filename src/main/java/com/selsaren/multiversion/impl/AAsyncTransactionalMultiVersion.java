package com.selsaren.multiversion.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IAsyncTransaction;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Base implementation of a transactional multi-version data structure that support asynchronous commit.
 *
 * @param <B> the type of the version <i>contents</i>
 * @param <T> the type of the transaction
 * @param <V> the type of the version
 */
public abstract class AAsyncTransactionalMultiVersion<B, T extends IAsyncTransaction, V extends ABasedVersion<V, B, T>>
        extends ATransactionalMultiVersion<B, T, V>
        implements IAsyncTransactionalMultiVersion {

	/**
	 * Constructor.
	 *
	 * @param base Initial base
	 */
	protected AAsyncTransactionalMultiVersion(final B base) {
		super(base);
	}

	/**
	 * Constructor.
	 *
	 * @param base  Initial base
	 * @param initialEpoch Initial epoch of first version
	 */
	protected AAsyncTransactionalMultiVersion(final B base, final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Constructor.
	 *
	 * @param base  Initial base
	 * @param initialVersion The initial version
	 * @param initialTransaction the initial transaction drafting the initial version
	 */
	protected AAsyncTransactionalMultiVersion(final B base, final V initialVersion, final T initialTransaction) {
		super(base, initialVersion, initialTransaction);
	}

	@Override
	public void asyncRollback(final CountedCompleter<?> sync) {
		// The field is cleared before anything else, so a later commit starts from a new
		// transaction. A null or empty transaction is dropped without any async work, and sync is
		// left untouched.
		final T rolledBack = this.transaction;
		this.transaction = null;
		if (rolledBack != null && !rolledBack.isEmpty()) {
			// Only if there is something to roll back in the transaction
			rolledBack.asyncRollback(sync);
		}
	}

	@Override
	public void asyncCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
		final V currentLatest = this.latest;
		if (currentLatest == null) {
			throw new IllegalStateException(
					"Latest version has been discarded but there is a commit. This may be due to a concurrent drop of this partition.");
		}
		// Epochs must strictly increase: with latest at epoch 5, committing 5 or 4 throws and 6
		// passes. Both checks run before sync's pending count changes, so a rejected commit leaves
		// sync as it was.
		if (epoch.getId() <= currentLatest.getEpochId()) {
			throw new IllegalStateException(this + ": cannot commit epoch " + epoch.getId() + " when the current one is already " + currentLatest.getEpochId());
		}

		sync.addToPendingCount(1); // Do not immediately call that as the AsyncCommit below can complete immediately.
		new AsyncCommit(sync, epoch).compute();
	}

	/**
	 * Async coreCommit task, launching the prepare then the core commit.
	 *
	 */
	protected class AsyncCommit extends CancellableCountedCompleter<V> {
		private static final long serialVersionUID = -7091093440487190168L;

		/** Epoch of the transaction to commit. */
		protected final IEpoch epoch;

		/**
		 * Constructor.
		 */
		public AsyncCommit(final CountedCompleter<?> completer, final IEpoch epoch) {
			super(completer);
			this.epoch = epoch;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// This is the prepare phase. onRegularCompletion runs only once the prepare work
			// registered on this task has finished.
			final T transaction = getOrCreateTransaction();
			beforeTransactionPrepareCommit(transaction, this.epoch);
			transaction.asyncPrepareCommit(this, this.epoch);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) {
			// This relies on the transaction obtained in computeSafely still being the current
			// one.
			final T transaction = getTransaction();
			afterTransactionPrepareCommit(transaction, this.epoch);

			final V newLatest = createVersion(this.epoch, transaction);
			setRawResult(newLatest);

			final V currentLatest = latest;

			// Notify the new version is created and still not visible (latest not updated)
			if (newLatest.getEpochId() != currentLatest.getEpochId()) {
				notifyChangeOfLatest(transaction, currentLatest, newLatest);
			}
			// Commit the transaction into the new latest version
			beforeTransactionCommit(newLatest);
			// The commit reports to this task's completer rather than to this task, so the outer
			// sync waits for the commit to finish.
			transaction.asyncCommit(getCompleter(), this.epoch);
			afterTransactionCommit(newLatest);
		}
	}

}
