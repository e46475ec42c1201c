/*
 * Wraps a TransactionManager so that ordinary transactions and one structural schema change
 * exclude each other through a single read-write lock. A transaction holds the read lock from a
 * successful startTransaction until commitTransaction or rollbackTransaction, while short calls
 * such as getMetadata or performInTransaction hold it only for their own duration.
 * startStructureUpdate claims the one structural slot with a compare-and-set and then takes the
 * write lock, so it waits for every read holder and blocks new ones. The structural transaction
 * calls back into performSchemaUpdate, which purges old versions, runs the change, rebuilds the
 * delegate managers and frees the lock, or into rollbackSchemaUpdate, which frees it without
 * rebuilding.
 */
package com.selsaren.store.transaction.impl;

import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IDatastoreStructuralSchemaTransaction;
import com.selsaren.store.transaction.IDatastoreStructuralSchemaTransactionManager;
import com.selsaren.store.transaction.IEditInstructions;
import com.selsaren.store.transaction.ITransactionExceptionHandler;
import com.selsaren.store.transaction.ITransactionListener;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.set.TLongSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Transaction manager implementation that allows pausing all transactions in order to
 * alter the schema of the datastore.
 *
 * Calling the method {@link #startStructureUpdate(boolean)} will pause the datastore and
 * return a {@link IDatastoreStructuralSchemaTransaction transaction} that will handle the
 * schema modifications.
 * The underlying {@link ITransactionManager transaction manager} will be recreated when the
 * structural transaction performs its schema update.
 * Transactions in pause will then be resumed.
 */
public class AlterableTransactionManager implements ITransactionManager, IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> {

	/**
	 * Used only by purgeHistory: finer-level progress messages, and a warning when epochs other
	 * than branch heads stay unreleased.
	 */
	private static final Logger LOGGER = Logger.getLogger(AlterableTransactionManager.class.getSimpleName());

	/**
	 * Lock to ensure data consistency during alter transactions and to pause all transactions
	 */
	protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** Datastore schema */
	protected final MultiVersionDatastoreSchema schema;

	/** The transaction manager that handles transaction requests */
	protected TransactionManager underlying;

	/** Reference to the transaction, to ensure there is only one alter transaction at a time */
	protected AtomicReference<IDatastoreStructuralSchemaTransaction<?>> transaction;

	/**
	 * Constructor
	 *
	 * @param schema the datastore schema
	 */
	public AlterableTransactionManager(IMultiVersionDatastoreSchema schema) {
		// An empty reference means no structural transaction is pending; startStructureUpdate and
		// the two callbacks move it between null and one transaction.
		this.transaction = new AtomicReference<>();
		// The constructor accepts the interface but needs the concrete class, whose version
		// history, branches and heads purgeHistory reads; any other implementation fails here with
		// a ClassCastException.
		this.schema = (MultiVersionDatastoreSchema) schema;
		// Built through the two protected factories, the same ones rebuildComponentsFromSchema
		// uses. Overrides run here before a subclass constructor body, so they must not depend on
		// subclass fields.
		this.underlying = this.createTransactionManager(createSchemaTransactionManager(schema));
	}

	protected DatastoreSchemaTransactionManager createSchemaTransactionManager(IMultiVersionDatastoreSchema schema) {
		return new DatastoreSchemaTransactionManager(schema);
	}

	protected TransactionManager createTransactionManager(IDatastoreSchemaTransactionManager schemaTransactionManager){
		return new TransactionManager(schemaTransactionManager);
	}

	/**
	 * The new transaction is built before the slot check, so a caller that loses the race creates
	 * one and discards it. It receives performSchemaUpdate and rollbackSchemaUpdate as callbacks
	 * for its commit and rollback.
	 */
	@Override
	public IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> startStructureUpdate(boolean isOwnerOnDictionaryTransaction) {
		final DatastoreStructuralSchemaTransaction newTransaction = new DatastoreStructuralSchemaTransaction(
				this.schema,
				this::performSchemaUpdate,
				this::rollbackSchemaUpdate,
				isOwnerOnDictionaryTransaction);
		// Only one structural transaction can be pending; a second call, even from the same
		// thread, gets IllegalStateException until the first commits or rolls back.
		boolean transactionSet = this.transaction.compareAndSet(null, newTransaction);
		// On success the calling thread takes the write lock and keeps it after returning. This
		// blocks until every read hold, including open transactions, is released, and then stalls
		// every lock-taking call from other threads until commit or rollback.
		if(transactionSet) {
			// Stop the other transactions
			this.lock.writeLock().lock();
			return newTransaction;
		} else {
			throw new IllegalStateException("Transaction already in progress");
		}
	}

	/**
	 * The write lock is owned per thread, so only the starting thread can release it. Purging runs
	 * before the action so that only branch heads remain when the schema changes, and rebuilding
	 * runs after it so the new delegates see the altered schema. The finally block frees the lock
	 * and the slot even if the purge, the action or the rebuild throws; in that case the delegates
	 * are not rebuilt.
	 */
	protected void performSchemaUpdate(Runnable action) {
		if(!this.lock.writeLock().isHeldByCurrentThread()){
			throw new IllegalStateException("Structural transaction must be committed by the thread starting it");
		}
		try {
			purgeHistory();

			action.run();
			rebuildComponentsFromSchema();
		} finally {
			// re-activate the other transactions
			this.lock.writeLock().unlock();
			this.transaction.set(null);
		}
	}

	/**
	 * Builds a fresh schema transaction manager from the now-altered schema and copies the
	 * listeners of the previous one into it so they keep firing. The cast requires the previous
	 * delegate's schema transaction manager to be a DatastoreSchemaTransactionManager. The new
	 * delegate is assigned while the write lock is still held, so later read-lock holders see it.
	 */
	private void rebuildComponentsFromSchema() {
		final TransactionManager previousTxMgr = this.underlying;

		final DatastoreSchemaTransactionManager newSchemaTxManager = createSchemaTransactionManager(schema);

		// re-initialize transaction listeners
		newSchemaTxManager.restoreListenersFrom((DatastoreSchemaTransactionManager) previousTxMgr.getSchemaTransactionManager());
		this.underlying = createTransactionManager(newSchemaTxManager);
	}

	/**
	 * Rollback method to pass to the datastore schema transaction
	 * @param transaction the transaction
	 */
	protected void rollbackSchemaUpdate(IDatastoreStructuralSchemaTransaction<?> transaction) {
		// Clears the slot only if it still holds this exact transaction; otherwise it throws and
		// the write lock stays held. On success the write lock is released, which again must
		// happen on the thread that started the update.
		boolean unset = this.transaction.compareAndSet(transaction, null);
		if(!unset) {
			throw new IllegalStateException("Cannot rollback transaction " + transaction);
		} else {
			// re-activate the other transactions
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * For each branch, releases every epoch except the branch head, then force-discards and
	 * compresses the history. It expects one unreleased epoch per branch at most. Example: with 2
	 * branches and 3 unreleased epochs, it warns, requests a garbage collection, sleeps 5 seconds
	 * (5000 ms), then rechecks; if 3 remain, the IllegalStateException stops performSchemaUpdate
	 * before its action runs.
	 */
	protected void purgeHistory() {
		LOGGER.finer("Cleaning the old versions before updating ths schema");
		IVersionHistory<? extends IInternalDatastoreSchemaVersion> history = schema.getVersionHistory();
		for (String branch : schema.getBranches()) {
			IEpoch branchHead = schema.getHead(branch).getEpoch();
			history.releaseEpochs(branch, n -> !n.getEpoch().equals(branchHead));
		}
		// Let's forcefully discard all epochs.
		history.forceDiscardEpochs(n -> true); // Discard all of them
		history.compress();
		LOGGER.finer("Cleaning done");
		// At that point, only the current branches HEADs should be kept, all the other versions should have been deleted
		final TLongSet notReleased = history.getNotReleasedEpochs();
		if (notReleased.size() > schema.getBranches().size()) {
			LOGGER.warning("Unreleased epochs (other that the current branch heads) are currently present. Triggering GC and wait for releases");
			System.gc();
			try {
				Thread.sleep(TimeUnit.SECONDS.toMillis(5));
			} catch (InterruptedException e) {
				// The finally block still runs the recheck, so an IllegalStateException thrown
				// there replaces this RuntimeException.
				throw new RuntimeException(e);
			} finally {
				// Re-check the same condition because it now might be valid.
				if (history.getNotReleasedEpochs().size() > schema.getBranches().size()) {
					// The message shows the unreleased set captured before the wait, not after it.
					throw new IllegalStateException("Cannot change the schema if you have several unreleased epochs. Did you use the mark() method properly ? " +
							"NotReleasedEpochs=" + notReleased + " . MarkedEpochs=" + history.getMarkedEpochs());
				}
			}

		}
	}

	/**
	 * The read lock is shared, so maintenance runs alongside transactions but never during a
	 * structural update. When the store graph is empty, the operation runs directly and the
	 * delegate is bypassed.
	 */
	@Override
	public void performMaintenanceOperation(Runnable operation) throws IllegalStateException {
		final ReentrantReadWriteLock.ReadLock readlock = lock.readLock();
		readlock.lock();
		// Do not allow updating the schema while running maintenance operations
		try {
			if (schema.getStoreGraph().isEmpty()) {
				operation.run();
			} else {
				underlying.performMaintenanceOperation(operation);
			}
		} finally {
			readlock.unlock();
		}
	}

	/**
	 * The whole transaction runs inside this single read hold, so a pending structural update
	 * waits for it to finish.
	 */
	@Override
	public Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions,
			ITransactionExceptionHandler exceptionHandler,
			Properties properties,
			String... stores) {
		lock.readLock().lock();
		try {
			return underlying.performInTransaction(instructions, exceptionHandler, properties, stores);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(
			IDatastoreVersion targetVersion) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			return underlying.revertToVersion(targetVersion);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public boolean resetBranch(
			String branch,
			String target,
			boolean safe)
					throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		lock.readLock().lock();
		try {
			return underlying.resetBranch(branch, target, safe);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		lock.readLock().lock();
		try {
			return underlying.getMetadata();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * The write calls down to updateWhere take no lock of their own and go straight to the current
	 * delegate.
	 */
	@Override
	public void add(int storeId, Object[] fieldValues) throws NoTransactionException, IllegalArgumentException {
		underlying.add(storeId, fieldValues);
	}

	@Override
	public void add(String storeName, Object... key) throws NoTransactionException, NullPointerException,
	IllegalArgumentException {
		underlying.add(storeName, key);
	}

	@Override
	public void addAll(String storeName, Collection<Object[]> records)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		underlying.addAll(storeName, records);
	}

	@Override
	public void addAll(int storeId, Collection<Object[]> records) throws NoTransactionException, IllegalArgumentException {
		underlying.addAll(storeId, records);
	}

	@Override
	public void remove(int storeId, Object[] key)
			throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException {
		underlying.remove(storeId, key);
	}

	@Override
	public void remove(String storeName, Object... key) throws DatastoreTransactionException,
	IllegalArgumentException, NoTransactionException, NullPointerException {
		underlying.remove(storeName, key);
	}

	@Override
	public void removeAll(String storeName, Collection<Object[]> keys) throws DatastoreTransactionException,
	NullPointerException, IllegalArgumentException, NoTransactionException {
		underlying.removeAll(storeName, keys);
	}


	@Override
	public void removeAll(int storeId, Collection<Object[]> keys) throws DatastoreTransactionException, NoTransactionException {
		underlying.removeAll(storeId, keys);
	}

	/**
	 * Returning this rather than the delegate keeps callers on the locking paths.
	 */
	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		return this;
	}

	@Override
	public void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException, IllegalArgumentException {
		underlying.addRecords(storeId, records);
	}

	@Override
	public void removeRecords(int storeId, IRecordBlock<? extends IRecordReader> records)
			throws DatastoreTransactionException, NoTransactionException {
		underlying.removeRecords(storeId, records);
	}	

	@Override
	public void removeWhere(String storeName, ICondition condition) throws DatastoreTransactionException, NoTransactionException {
		underlying.removeWhere(storeName, condition);
	}

	@Override
	public void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) {
		underlying.updateWhere(selection, condition, updateWhereProcedure);
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(String triggerName, int priority, ISelection selection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			underlying.registerCommitTimeUpdateWhereTrigger(triggerName, priority, selection, condition, updateWhereProcedure);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(String triggerName, int priority, ISelection selection,
			ICondition baseStoreCondition, IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			underlying.registerInsertionTimeUpdateWhereTrigger(triggerName, priority, selection, baseStoreCondition, updateWhereProcedure);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(String storeName, String triggerName) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			underlying.unregisterCommitTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(String storeName, String triggerName) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			underlying.unregisterInsertionTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * On success the read hold is kept and released only by commitTransaction or
	 * rollbackTransaction. Read holds are per thread, so those calls must come from this same
	 * thread. On any exception the hold is released and the exception rethrown, so a failed start
	 * leaves no hold behind. The three overloads below follow the same pattern.
	 */
	@Override
	public long startTransaction(Properties properties, String... affectedStoreNames) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			return underlying.startTransaction(properties, affectedStoreNames);
		} catch (Exception e) {
			lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public long startTransaction() throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			return underlying.startTransaction();
		} catch (Exception e) {
			lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public long startTransaction(String... affectedStoreNames) throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			return underlying.startTransaction(affectedStoreNames);
		} catch (Exception e) {
			lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public long startTransaction(int[] affectedStoreIds) throws DatastoreTransactionException, UnsupportedOperationException {
		lock.readLock().lock();
		try {
			return underlying.startTransaction(affectedStoreIds);
		} catch (Exception e) {
			lock.readLock().unlock();
			throw e;
		}
	}

	/**
	 * Releases the hold taken by startTransaction, after the delegate's commit has returned.
	 */
	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException, NoTransactionException {
		final IDatastoreSchemaTransactionInformation info = underlying.commitTransaction();
		lock.readLock().unlock();
		return info;
	}

	/**
	 * Same pairing as commitTransaction: the hold is released after the delegate's rollback has
	 * returned.
	 */
	@Override
	public long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException {
		final long id = underlying.rollbackTransaction();
		lock.readLock().unlock();
		return id;
	}

	@Override
	public void stop() throws DatastoreTransactionException {
		lock.readLock().lock();
		try {
			underlying.stop();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * The runner comes from the delegate current at call time; after a structural update the
	 * delegate is replaced, so a runner fetched earlier still belongs to the previous manager.
	 */
	@Override
	public IQueryRunner getQueryRunner() {
		lock.readLock().lock();
		try {
			return underlying.getQueryRunner();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public ITransactionQueryRunner getDatastoreQueryRunner() {
		lock.readLock().lock();
		try {
			return underlying.getDatastoreQueryRunner();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void addTransactionListener(ITransactionListener transactionListener) {
		lock.readLock().lock();
		try {
			underlying.addTransactionListener(transactionListener);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void removeTransactionListener(ITransactionListener transactionListener) throws IllegalArgumentException {
		lock.readLock().lock();
		try {
			underlying.removeTransactionListener(transactionListener);
		} finally {
			lock.readLock().unlock();
		}
	}

}
