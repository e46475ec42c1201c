package com.selsaren.multiversion.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalMultiVersion;

import java.util.concurrent.locks.Lock;

/**
 * Base implementation of {@link ITransactionalMultiVersion}.
 * <p>
 * Lifecycle:
 * <ol>
 * <li>A transaction is created on the first call to {@link #getOrCreateTransaction()}
 * <li>The transaction is either commited or rollbacked
 * </ol>
 *
 * @param <V>   type of the associated versions
 * @param <B>   type of the base
 * @param <T>   type of the transaction
 */
@InternalApi(since = "6.0.5")
public abstract class ATransactionalMultiVersion<B, T extends ITransaction, V extends ABasedVersion<V, B, T>> implements ITransactionalMultiVersion {

	/**
	 * All observables data is based on that base. Might be <code>null</code>.
	 */
	protected volatile B base;
	
	/**
	 * The latest (most recent) version known by this multi-version
	 */
	protected volatile V latest;
	
    /**
     * Transaction in progress. Accessible using the {@link #getTransaction()}
     * and {@link #getOrCreateTransaction()} methods.
     */
    protected volatile T transaction;
    
    /**
     * Lock, when acquired, ensures that no other thread is in the process of creating a transaction.
     */
    protected final Lock transactionCreationLock = new NonReentrantLock();
	
	/**
	 * Constructor - Creates a "root" version at the initial epoch using the input base
	 * 
	 * @param base the initial base for this multi-version
	 */
	protected ATransactionalMultiVersion(final B base) {
		// Starts from Epoch.INITIAL_EPOCH. commit() asserts it is never called with that epoch.
		this(base, Epoch.INITIAL_EPOCH);
	}
	
	/**
	 * Constructor - Creates a "root" version at the given epoch using the input base
	 * @param base the initial base for observables captured by versions managed by this multi-version
	 * @param initialEpoch an initial root epoch at which the version must be created
	 */
	protected ATransactionalMultiVersion(final B base, final IEpoch initialEpoch) {
		this.base = base;
		// This calls the subclass createVersion from inside the constructor, before the subclass
		// constructor bodies and field initializers have run.
		createAndSetInitialVersion(initialEpoch);
		// The root version is registered as the oldest only when both a base and a version exist.
		if (base != null && latest != null) {
			latest.markAsOldestVersion();
		}
	}
	
    /**
     * Constructor.
     * @param base      the initial base of the multi-version
     * @param initialVersion the initial version to set in this multi-version, can be <code>null</code>
     * @param initialTransaction the initial transaction to set in this multi-version, can be <code>null</code>
     */
	protected ATransactionalMultiVersion(final B base, final V initialVersion, final T initialTransaction) {
		this.base = base;
		setLatest(initialVersion);
		this.transaction = initialTransaction;
		if (initialVersion != null && base != null) {
			initialVersion.markAsOldestVersion();
		}
	}
	
	/**
	 * Creates and sets the latest version.
	 * @param initialEpoch an initial root epoch at which the version must be create
	 */
	protected void createAndSetInitialVersion(final IEpoch initialEpoch) {
		final V initialVersion = createVersion(initialEpoch, null);
		setLatest(initialVersion);
	}
	
	/**
	 * @return the most recent version managed by this multi-version
	 */
	@Override
	public V getMostRecentVersion() {
		return latest;
	}
	
	/**
	 * Updates the reference to the most recent version produced by this multi-version 
	 * @param head the new head to publish
	 */
	protected void setLatest(final V head) {
		this.latest = head;
	}
	
	@Override
	public V commit(final IEpoch epoch) {
		assert epoch != Epoch.INITIAL_EPOCH : "Unsupported operation";

		// A transaction is created if none exists, so committing without prior changes still
		// produces a version.
		final T transaction = getOrCreateTransaction();

		final V currentLatest = this.latest;
		// Epoch ids must strictly increase: with latest at 7, committing 7 throws, and 8 is
		// accepted.
		if (epoch.getId() <= currentLatest.getEpochId()) {
			// Reject epochs that are not newer than the current one
			throw new IllegalStateException(this + ": cannot commit epoch " + epoch.getId()
					+ " when the current one is already " + currentLatest.getEpochId());
		}

		// Validate
		beforeTransactionPrepareCommit(transaction, epoch);
		// Order matters: hooks around prepare, then version creation and the obsolete link, then
		// commit, then publication of latest.
		transaction.prepareCommit(epoch);
		afterTransactionPrepareCommit(transaction, epoch);

		// Create the version
		final V newLatest = createVersion(epoch, transaction);

		// Update dependencies
		if (newLatest != currentLatest) {
			// Notifies that a version was created from the current version
			notifyChangeOfLatest(transaction, currentLatest, newLatest);
		}

		// Commit
		beforeTransactionCommit(newLatest);
		// Committed only after the new version exists and the previous one was marked obsolete.
		transaction.commit(epoch);

		// Update latest version
		afterTransactionCommit(newLatest);
		
		return newLatest;
	}
	
	/**
	 * Notifies listeners that the latest version has changed
	 * @param transaction transaction that causes the change
	 * @param currentLatest the version before the update
	 * @param newLatest the version created just after the update
	 */
	protected void notifyChangeOfLatest(T transaction, V currentLatest, V newLatest) {
		currentLatest.markObsolete(newLatest, transaction);
	}
	
	/**
	 * Hook method called before the validation/prepare phase of the given transaction of this multi-version
	 * @param transaction transaction to validate
	 * @param epoch the epoch of the transaction that will be created
	 */
	protected void beforeTransactionPrepareCommit(T transaction, IEpoch epoch) {
		// Nothing to do. Extension point
	}
	
	/**
	 * Hook method called after the validation/prepare phase of the given transaction of this multi-version
	 * @param transaction transaction that as been validated
	 * @param epoch the epoch of the transaction that will be created
	 */
	protected void afterTransactionPrepareCommit(T transaction, IEpoch epoch) {
		// Nothing to do. Extension point
	}
	
	/**
	 * Hook method called before the commit phase of the given transaction of this multi-version
	 * @param newHead the head materialized after the transaction is committed
	 */
	protected void beforeTransactionCommit(V newHead) {
		// Nothing to do. Extension point
	}
	
	/**
	 * Hook method called after the commit phase of the given transaction of this multi-version
	 * @param newLatest the new latest version, extension point
	 */
	protected void afterTransactionCommit(final V newLatest) {
		// latest is published only after the transaction committed. An override that skips this
		// call leaves latest and the transaction unchanged.
		setLatest(newLatest);
		// Cleared so that the next getOrCreateTransaction() creates a fresh transaction.
		transaction = null;
	}
	
	@Override
	public void rollback() {
		final T transaction = this.transaction;
		if (transaction != null) {
			// An empty transaction is dropped without calling rollback.
			if (!transaction.isEmpty()) {
				transaction.rollback();
			}
			this.transaction = null;
		}
	}
	
	@Override
	public T getOrCreateTransaction() {
		// Double-checked creation: the volatile read avoids the lock on the common path, and the
		// second read under the lock keeps two threads from each creating a transaction.
		T result = this.transaction;
		if (result == null) {
			// The lock is not reentrant, so createNewTransaction must not call back into this
			// method.
			this.transactionCreationLock.lock();
			try {
				result = this.transaction;
				if (result == null) {
					result = createNewTransaction();
					this.transaction = result;
				}
			}
			finally {
				this.transactionCreationLock.unlock();
			}
		}
		return result;
	}
	
	@Override
	public T getTransaction() {
		return this.transaction;
	}
	
	/**
	 * Creates a transaction
	 * @return the newly created transaction
	 */
	protected abstract T createNewTransaction();
	
	/**
	 * Creates a version for the given transaction. Implemented by subclasses in order to create sub-type of versions.
	 * 
	 * @param epoch        the epoch of the version to create
	 * @param transaction  the transaction to apply to the base in order to materialize the version
	 * @return the newly created version
	 */
	protected abstract V createVersion(final IEpoch epoch, final T transaction);
}
