package com.syvirel.biz.pivot.transaction.impl;

import com.ixdaro.database.internal.schema.IDatabaseTransactionInformation;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionCommittedEvent;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionRolledBackEvent;
import com.ixdaro.health.monitor.impl.ActivePivotTransactionStartedEvent;
import com.selsaren.logging.MessagesTransactions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.EpochUtil;
import com.syvirel.biz.pivot.impl.ActivePivotContainer;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.IAgent;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction manager implementation for a {@link ActivePivotSchema}. Manages at the same time, an {@link ActivePivotSchemaTransaction} and all contained active pivot transactions.
 *
 * @see IActivePivotSchemaTransactionManager
 *
 */
public class ActivePivotSchemaTransactionManager implements IActivePivotSchemaTransactionManager {

	/** Class Logger */
	private static final Logger LOGGER = MessagesTransactions.getLogger(ActivePivotSchemaTransactionManager.class);

	/**
	 * Property keys written by toProperties and read back by isWhatIf and
	 * getDatabaseTransactionId.
	 */
	static final String WHAT_IF_PROPERTY = "qfs.what-if";
	static final String DATABASE_TRANSACTION_ID_PROPERTY = "databaseTransactionId";

	/** Monotonic counter for transaction IDs. */
	protected final AtomicLong counter = new AtomicLong(0);

	/** Transaction listener. */
	protected final List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> listeners;

	/** Manager identifier. */
	protected final String id;

	/** Parent schema. */
	protected final ActivePivotSchema schema;

	/** Current transaction. */
	protected volatile ActivePivotSchemaTransaction currentTransaction;

	/** Exclusive transaction lock. */
	protected final Lock inTransactionLock = new StampedLock().asWriteLock();

	/**
	 * Not null if a non-recoverable error occurred during a commit or rollback operation.
	 */
	protected volatile ActivePivotTransactionException fatalTransactionException = null;

	/**
	 * Constructor.
	 */
	public ActivePivotSchemaTransactionManager(ActivePivotSchema schema, String id) {
		this.id = id;
		this.schema = schema;
		this.listeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * The id of the transaction manager.
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * Returns all registered {@link ITransactionListener}s.
	 */
	@Override
	public List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> getListeners() {
		return this.listeners;
	}

    public void performMaintenanceOperation(Runnable operation) {
	    // Checked before blocking on the lock and again after acquiring it, since a fatal error
	    // may be recorded while waiting.
	    quietlyCheckFailure();
	    inTransactionLock.lock();
	    try {
	        quietlyCheckFailure();
	        operation.run();
	    } finally {
	        this.unlockSafely();
	    }
	}

	/**
	 * WARNING: THIS METHOD IS NOT THREAD SAFE.
	 * Must be called in a maintenance operation.
	 *
	 * @see #performMaintenanceOperation(Runnable)
	 */
	public void setPreviousDatabaseVersion(IInternalDatabaseVersion version) {
		// Not guarded by any lock. It relies on the caller holding inTransactionLock through
		// performMaintenanceOperation.
		if(this.currentTransaction == null) {
			throw new IllegalStateException("There is currently no transaction.");
		}
		this.currentTransaction.setPreviousDatabaseVersion(version);
	}

	protected void throwIfNotStarted() throws ActivePivotTransactionException {
		if (this.schema.getStatus() != IAgent.State.STARTED) {
			throw new ActivePivotTransactionException(
					"This action is forbidden at state -> {0}.",
					this.schema.getStatus());
		}
	}


	/**
	 * @see com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager#startTransaction()
	 */
	@Override
	public long startTransaction() throws ActivePivotTransactionException {
		return startTransaction(null);
	}

	/** @see IActivePivotSchemaTransactionManager#startTransaction(Properties) */
	@Override
	public long startTransaction(Properties properties) throws ActivePivotTransactionException {
		return startTransactionOrBlock(properties);
	}

	/**
	 * Starts a transaction, returns the transaction id, and waits for the previous
	 * transaction to be completed if needed.
	 *
	 * @return the next transaction id
	 * @throws ActivePivotTransactionException
	 */
	protected long startTransactionOrBlock(Properties properties) throws ActivePivotTransactionException {
		long before = System.nanoTime();
		checkFailure();
		throwIfNotStarted();

		// On success the lock is not released here. It stays held for the whole transaction and is released
		// by commit, rollback or checkFailure, so only one transaction exists at a time.
		inTransactionLock.lock();
		// A fatal error may have been recorded while this thread waited for the lock; checkFailure
		// then releases it before throwing.
		checkFailure();

		if (currentTransaction != null) {
			throw new ActivePivotTransactionException(
					"[Transaction manager: {0}] Cannot start transaction because a transaction already exists. You must first commit or rollback the current transaction.",
					this.id);
		}

		try {
			// Starts a new transaction
			currentTransaction = createActivePivotSchemaTransaction(properties);

			// Notify listeners;
			fireTransactionStarted(currentTransaction.getId());
			fireTransactionStartedChildren(currentTransaction.getId());

			IHealthEventDispatcher.onEvent(new ActivePivotTransactionStartedEvent(currentTransaction));

			if (LOGGER.isLoggable(Level.FINE)) {
				final long elapsed = System.nanoTime() - before;
				LOGGER.log(Level.FINE,() -> currentTransaction + " Transaction started after waiting for " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
			}

			return currentTransaction.id;
		} catch (RuntimeException | Error e) {
			// The start did not complete: drop the transaction and release the lock.
			currentTransaction = null;
			unlockSafely();
			throw e;
		}
	}

	/**
	 * Sets the specified exception as the fatal exception that prevents any new transaction from
	 * being started on this manager.
	 *
	 * @param ex Exception to set as the fatal exception (if there is currently no fatal exception)
	 */
	protected void setFatalTransactionExceptionIfNeeded(ActivePivotTransactionException ex) {
		// Only the first fatal exception is kept
		if (fatalTransactionException == null) {
			fatalTransactionException = ex;
		}
	}

	/**
	 * Releases the write lock in a safe way.
	 */
	protected synchronized void unlockSafely() {
		// The write view of a StampedLock has no owner and throws when unlocking a free lock. If
		// the lock is free, tryLock takes it so unlock never fails. If it is held, tryLock fails
		// and unlock releases the holder's lock. Synchronized so two callers cannot interleave
		// these steps.
		inTransactionLock.tryLock();
		inTransactionLock.unlock();
	}

	/**
	 * @throws ActivePivotTransactionException if there is a serious unrecoverable failure of the transaction manager.
	 */
	protected void checkFailure() throws ActivePivotTransactionException {
		if(fatalTransactionException != null) {
			// Releasing first keeps a caller that already holds the lock from leaving it held
			// after the throw. When called before locking, this hits a free lock, which
			// unlockSafely tolerates.
			unlockSafely();
			throw fatalTransactionException;
		}
	}

	protected void quietlyCheckFailure() {
	    try {
	        checkFailure();
	    } catch (ActivePivotTransactionException e) {
            throw new IxdaRoRuntimeException("Cannot perform maintenance operation because of this fatal error", e);
	    }
	}

	/**
	 * @return a new transaction with the next id of the counter.
	 */
	protected ActivePivotSchemaTransaction createActivePivotSchemaTransaction(Properties properties) {
		// Ids start at 0 and grow by one per created transaction, including those later rolled
		// back.
		return new ActivePivotSchemaTransaction(this.schema, this.counter.getAndIncrement(), isWhatIf(properties), getDatabaseTransactionId(properties), properties, this.schema.getActivePivotContainers());
	}

	/**
	 * Checks that there is a running transaction and returns it.
	 *
	 * @throws ActivePivotTransactionException if there is no transaction currently running.
	 *
	 * @return Current running transaction
	 */
	public ActivePivotSchemaTransaction getCurrentTransaction() throws ActivePivotTransactionException {
		checkFailure();
		throwIfNotStarted();
		final ActivePivotSchemaTransaction transaction = this.currentTransaction;
		if (transaction == null) {
			throw new ActivePivotTransactionException(
					"[Transaction manager: {0}] ERROR: You must start a transaction  before doing any action.",
					this.getId());
		}
		return transaction;
	}

	@Override
	public IActivePivotSchemaTransactionInfo commit(IEpoch epoch) throws ActivePivotTransactionException {

		final ActivePivotSchemaTransaction transaction = getCurrentTransaction();
		try {
			final long start = System.nanoTime();
			final IActivePivotSchemaTransactionInfo info = transaction.commit(epoch);

			final long elapsed = System.nanoTime() - start;
			final long totalElapsed = System.nanoTime() - transaction.getStartTime();
			if (LOGGER.isLoggable(Level.FINE)) {
				final int contributionCount = info.getContributionCount();
				final int removalCount = info.getRemovalCount();
				LOGGER.log(Level.FINE,() -> transaction + " Commit operation completed in " + TimeUnit.NANOSECONDS.toMillis(elapsed)
						+ "ms (" + contributionCount + " contributions, " + removalCount + " removals).  Total transaction length was " + TimeUnit.NANOSECONDS.toMillis(totalElapsed) + "ms.");
			}

			// Cleared only after a successful commit. After a failure the transaction stays
			// current, but the recorded fatal exception blocks any new start.
			currentTransaction = null;

			// Notify listeners
			fireTransactionCommitted(info);
			fireTransactionCommittedChildren(info);

			IHealthEventDispatcher.onEvent(new ActivePivotTransactionCommittedEvent(info.getId(), epoch.getId()));

			return info;
		} catch (Throwable t) {
			ActivePivotTransactionException ex = new ActivePivotTransactionException(t,
					"[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the commit.\\n The component was possibly left in an inconsistent state.",
					this.id);
			setFatalTransactionExceptionIfNeeded(ex);
			throw ex;
		} finally {
			// The transaction lock is released whether the commit succeeded or failed.
			unlockSafely();
		}
	}

	@Override
	public void rollback() throws ActivePivotTransactionException {

		final ActivePivotSchemaTransaction transaction = getCurrentTransaction();
		try {
			transaction.rollback();
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE,() -> transaction + " Transaction rolled back.");
			}
			fireTransactionRolledBack(transaction.getId());
			fireTransactionRolledBackChildren(transaction.getId());
			IHealthEventDispatcher.onEvent(new ActivePivotTransactionRolledBackEvent(transaction.getId(), transaction.getRollBackEpochId()));
		} catch (Throwable t) {
			ActivePivotTransactionException ex = new ActivePivotTransactionException(t,
					"[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the rollback.\\n The component was possibly left in an inconsistent state.",
					id);
			setFatalTransactionExceptionIfNeeded(ex);
			throw ex;
		} finally {
			// Unlike commit, rollback clears the current transaction even when it fails.
			currentTransaction = null;
			unlockSafely();
		}
	}

	protected void fireTransactionStarted(final long transactionId) {
		// Notify listeners
		for (ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionStarted(id, transactionId);
		}
	}

	protected void fireTransactionStartedChildren(final long transactionId) {
		// Notify listeners
		for (ActivePivotContainer pivotContainer : this.schema.getActivePivotContainers().values()) {
			for (ITransactionListener<? super IActivePivotTransactionInfo> listener : pivotContainer
					.getInstance().getListeners()) {
				listener.transactionStarted(id, transactionId);
			}
		}
	}

	protected void fireTransactionCommitted(final IActivePivotSchemaTransactionInfo transactionInfo) {
		// Notify listeners
		for (ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionCommitted(this.id, transactionInfo.getId(), transactionInfo);
		}
	}

	protected void fireTransactionCommittedChildren(final IActivePivotSchemaTransactionInfo transactionInfo) {
		// NOOP
	}

	protected void fireTransactionRolledBack(final long transactionId) {
		// Notify listeners
		for (ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionRolledBack(this.id, transactionId);
		}
	}

	protected void fireTransactionRolledBackChildren(final long transactionId) {
		// Notify listeners
		for (ActivePivotContainer pivotContainer : this.schema.getActivePivotContainers().values()) {
			for (ITransactionListener<? super IActivePivotTransactionInfo> listener : pivotContainer
					.getInstance().getListeners()) {
				listener.transactionRolledBack(this.id, transactionId);
			}
		}
	}

	/**
	 * Waits for the notifications of the previous transaction from all the pivots.
	 *
	 * @param millis the maximum number of milliseconds to wait for the notifications of all the pivots.
	 */
	@Override
	public void awaitNotifications(final long millis) throws TimeoutException {
		final long before = System.nanoTime();
		long remaining = millis;

		// Waiting notifications from each pivot
		for (ActivePivotContainer pivot : this.schema.getActivePivotContainers().values()) {
			pivot.getInstance().awaitNotifications(remaining);
			// The time budget is shared across pivots. Example: millis 1000 and a first pivot
			// taking 300 ms leave 700 ms for the next. Once spent, the value may reach zero or
			// below and is passed on as is.
			remaining = millis
					- TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - before);
		}

		final long elapsed = System.nanoTime() - before;
		if (LOGGER.isLoggable(Level.FINE)) {
			if (currentTransaction != null) {
				LOGGER.log(Level.FINE,() -> currentTransaction + " Awaited notifications of the previous transaction during " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
			} else {
				LOGGER.log(Level.FINE,() -> "Awaited notifications of the previous transaction during " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
			}
		}
	}

	/**
	 * This manager does not handle the clear operation; it only checks the state of the manager.
	 */
	@Override
	public void clear(int sourceId) throws ActivePivotTransactionException {
		// Only the manager's health and the schema state are checked; nothing is cleared.
		checkFailure();
		throwIfNotStarted();
	}

	/**
	 * Converts database transaction information into transaction properties.
	 */
	public static Properties toProperties(final ITransactionInformation info) {
		final Properties p = new Properties();
		// The what-if flag comes from the branch and shadow flag. The database id is added only
		// for IDatabaseTransactionInformation.
		p.setProperty(WHAT_IF_PROPERTY, String.valueOf(EpochUtil.isWhatIf(info.getBranch(), info.isShadow())));
		if(info instanceof IDatabaseTransactionInformation) {
			p.setProperty(DATABASE_TRANSACTION_ID_PROPERTY, Long.toString(info.getId()));
		}
		return p;
	}

	/**
	 * Returns whether the transaction is what-if.
	 *
	 * @param transactionProperties the associated transaction properties.
	 * @return whether the current transaction is what-if or not.
	 */
	protected static boolean isWhatIf(final Properties transactionProperties) {
		if(null == transactionProperties) {
			return false;
		}
		// A missing value, or any value other than "true" in any case, gives false.
		return Boolean.parseBoolean(transactionProperties.getProperty(ActivePivotSchemaTransactionManager.WHAT_IF_PROPERTY, "false"));
	}

	/**
	 * Returns the database transaction identifier.
	 *
	 * @param transactionProperties the associated transaction properties.
	 * @return the database transaction id or {@code null}.
	 */
	protected static String getDatabaseTransactionId(final Properties transactionProperties) {
		if(null == transactionProperties) {
			return null;
		}
		return transactionProperties.getProperty(ActivePivotSchemaTransactionManager.DATABASE_TRANSACTION_ID_PROPERTY, null);
	}
}
