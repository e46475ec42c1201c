/*
 * Wraps an AlterableTransactionManager so that operations that start or end transactions, stop the
 * manager, run maintenance, revert, reset branches, change triggers or change listeners hold the
 * Lock passed to the constructor. Store names are checked against the wrapped manager's metadata
 * before delegating. The startTransaction overloads take the lock and keep it when they succeed.
 * commitTransaction or rollbackTransaction releases it, so each successful start must be followed
 * by exactly one of them. Record edits such as add, remove and truncate take no lock and rely on
 * the lock held by the open transaction. Structural updates are always refused.
 */
package com.ixdaro.database.composite.private_.structural;

import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDatastoreStructuralSchemaTransaction;
import com.selsaren.store.transaction.IEditInstructions;
import com.selsaren.store.transaction.ITransactionExceptionHandler;
import com.selsaren.store.transaction.ITransactionListener;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.AlterableTransactionManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;

/**
 * Decorates the transaction manager of a datastore and guards its operations with a shared lock.
 * The lock taken when a transaction starts is released on commit or rollback of that transaction.
 */
public class DecoratedDatastoreTransactionManager implements
	ITransactionManager,
	IStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> {

	/**
	 * Format for an unknown store: the first argument is the missing name, the second is the whole
	 * collection of store names from the wrapped manager's metadata.
	 */
	private static final String COULD_NOT_FIND_STORE_IN_DATASTORE = "Could not find store %s in datastore stores : %s";
	/**
	 * Supplied by the caller rather than created here, so every user of the same Lock instance is
	 * serialized with the locked operations of this class. It is held from a successful
	 * startTransaction until the matching commit or rollback.
	 */
	private final Lock sharedLock;
	/**
	 * Wrapped manager that performs each delegated operation. It is also the source of the store
	 * names used by the checks.
	 */
	private final AlterableTransactionManager tm;

	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		// Returns the wrapper, not tm, so callers keep the locking and the store checks.
		return this;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		// Any failure, checked or not, reaches the caller wrapped in an
		// IxdaRoRuntimeException.
		return callBlockingOperation(tm::getMetadata);
	}

	@Override
	public void stop() throws DatastoreTransactionException {
		try {
			sharedLock.lock();
			// Stopping runs under the lock, so it cannot interleave with another holder of the
			// lock, including a transaction still open through this wrapper.
			tm.stop();
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> startStructureUpdate(
		final boolean isOwnerOnDictionaryTransaction) {
		// Always refused. This class never exposes tm's own structural transaction.
		throw new UnsupportedOperationException(
			"All structure updates must go through composite structural transaction manager");
	}

	@SuppressFBWarnings(
		value = "UL_UNRELEASED_LOCK",
		justification = "Stateful TransactionManager without auto closeable feature. "
			+ "This lock will be released in subsequent call")
	@Override
	public long startTransaction(final Properties properties, final String... storeNames)
		throws DatastoreTransactionException {
		// Names are checked before locking, so an unknown store fails with
		// DatastoreTransactionException without waiting for the lock. The check reads tm's
		// metadata unlocked.
		checkStoreNames(storeNames);
		try {
			sharedLock.lock(); // NOSONAR We expected this locks to be released in commit or rollback transaction.
			// On success the method returns with the lock still held, for commitTransaction or
			// rollbackTransaction to release.
			return tm.startTransaction(properties, storeNames);
		} catch (final Exception e) {
			// No transaction was started, so no commit or rollback will follow. Releasing here
			// keeps the lock from staying held forever.
			sharedLock.unlock();
			throw e;
		}
	}

	@SuppressFBWarnings(
		value = "UL_UNRELEASED_LOCK",
		justification = "Stateful TransactionManager without auto closeable feature. "
			+ "This lock will be released in subsequent call")
	@Override
	public long startTransaction() throws DatastoreTransactionException {
		try {
			sharedLock.lock(); // NOSONAR We expected this locks to be released in commit or rollback transaction.
			// No store names are given, so nothing is checked before locking.
			return tm.startTransaction();
		} catch (final Exception e) {
			sharedLock.unlock();
			throw e;
		}
	}

	@SuppressFBWarnings(
		value = "UL_UNRELEASED_LOCK",
		justification = "Stateful TransactionManager without auto closeable feature. "
			+ "This lock will be released in subsequent call")
	@Override
	public long startTransaction(final String... storeNames) throws DatastoreTransactionException {
		// Same check-then-lock order as the Properties overload.
		checkStoreNames(storeNames);
		try {
			sharedLock.lock(); // NOSONAR We expected this locks to be released in commit or rollback transaction.
			return tm.startTransaction(storeNames);
		} catch (final Exception e) {
			sharedLock.unlock();
			throw e;
		}
	}

	@SuppressFBWarnings(
		value = "UL_UNRELEASED_LOCK",
		justification = "Stateful TransactionManager without auto closeable feature. "
			+ "This lock will be released in subsequent call")
	@Override
	public long startTransaction(final int[] storeIds) throws DatastoreTransactionException,
		UnsupportedOperationException {
		try {
			sharedLock.lock(); // NOSONAR We expected this locks to be released in commit or rollback transaction.
			// Store ids are not checked; only name-based calls go through checkStore.
			return tm.startTransaction(storeIds);
		} catch (final Exception e) {
			// Any failure, UnsupportedOperationException included, releases the lock here, since
			// no transaction was started.
			sharedLock.unlock();
			throw e;
		}
	}

	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException,
		NoTransactionException {
		try {
			// The finally releases the lock whether the commit succeeds or throws,
			// NoTransactionException included. It assumes a preceding startTransaction took the
			// lock.
			return tm.commitTransaction();
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException {
		try {
			// Like commit, the lock is released even when the rollback fails.
			return tm.rollbackTransaction();
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void performMaintenanceOperation(final Runnable operation) throws IllegalStateException {
		try {
			sharedLock.lock();
			tm.performMaintenanceOperation(operation);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public Optional<IDatastoreSchemaTransactionInformation> performInTransaction(final IEditInstructions instructions,
		final ITransactionExceptionHandler exceptionHandler, final Properties properties, final String... storeNames) {
		// The lock covers the whole call to tm.performInTransaction: opening the transaction,
		// running the instructions and ending it. Failures leave as IxdaRoRuntimeException.
		return callBlockingOperation(() -> tm.performInTransaction(
			t -> {
				// Unlike startTransaction, names are checked inside the instructions, after tm has
				// opened the transaction. An unknown store makes the instructions throw
				// DatastoreTransactionException, which tm handles like any other failure of the
				// instructions.
				checkStoreNames(storeNames);
				instructions.accept(t);
			},
			exceptionHandler,
			properties,
			storeNames));
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(final IDatastoreVersion targetVersion)
		throws DatastoreTransactionException {
		try {
			sharedLock.lock();
			return tm.revertToVersion(targetVersion);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public boolean resetBranch(final String branch,
		final String target,
		final boolean safe) throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		try {
			sharedLock.lock();
			return tm.resetBranch(branch, target, safe);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void truncate(final String storeName) throws DatastoreTransactionException, NoTransactionException {
		// Checked but not locked, since truncate runs inside a transaction whose lock
		// startTransaction already took.
		checkStoreNames(storeName);
		tm.truncate(storeName);
	}

	@Override
	public void add(final int storeId, final Object[] tuple) throws NoTransactionException, IllegalArgumentException {
		// Id-based edits skip the store check, which only knows names.
		tm.add(storeId, tuple);
	}

	@Override
	public void add(final String storeName, final Object... tuple)
		throws NoTransactionException, NullPointerException, IllegalArgumentException {
		// By-name adds report an unknown store as NullPointerException, matching their declared
		// exceptions. Removals and truncate use DatastoreTransactionException instead.
		checkStoreNamesNpe(storeName);
		tm.add(storeName, tuple);
	}

	@Override
	public void addAll(final String storeName, final Collection<Object[]> tuples)
		throws NoTransactionException, NullPointerException, IllegalArgumentException {
		checkStoreNamesNpe(storeName);
		tm.addAll(storeName, tuples);
	}

	@Override
	public void addAll(final int storeId, final Collection<Object[]> tuples)
		throws NoTransactionException, IllegalArgumentException {
		tm.addAll(storeId, tuples);
	}

	@Override
	public void remove(final int storeId, final Object[] key)
		throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException {
		tm.remove(storeId, key);
	}

	@Override
	public void remove(final String storeName, final Object... key)
		throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException, NullPointerException {
		checkStoreNames(storeName);
		tm.remove(storeName, key);
	}

	@Override
	public void removeAll(final String storeName, final Collection<Object[]> keys)
		throws DatastoreTransactionException, NullPointerException, IllegalArgumentException, NoTransactionException {
		checkStoreNames(storeName);
		tm.removeAll(storeName, keys);
	}

	@Override
	public void removeAll(final int storeId, final Collection<Object[]> keys)
		throws DatastoreTransactionException, NoTransactionException {
		tm.removeAll(storeId, keys);
	}

	@Override
	public void addRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
		throws NoTransactionException, IllegalArgumentException {
		tm.addRecords(storeId, records);
	}

	@Override
	public void removeRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
		throws DatastoreTransactionException, NoTransactionException {
		tm.removeRecords(storeId, records);
	}

	@Override
	public void removeWhere(final String storeName, final ICondition condition)
		throws DatastoreTransactionException, NoTransactionException {
		checkStoreNames(storeName);
		tm.removeWhere(storeName, condition);
	}

	@Override
	public void updateWhere(
		final ISelection selection,
		final ICondition condition,
		final IUpdateWhereProcedure updateWhereProcedure) {
		// Passed through with no store check and no lock.
		tm.updateWhere(selection, condition, updateWhereProcedure);
	}

	@Override
	public IQueryRunner getQueryRunner() {
		// Query runners come straight from tm, so queries made with them do not take the lock.
		return tm.getQueryRunner();
	}

	@Override
	public ITransactionQueryRunner getDatastoreQueryRunner() {
		return tm.getDatastoreQueryRunner();
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
		final String triggerName,
		final int priority,
		final ISelection selection,
		final ICondition condition,
		final IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		try {
			sharedLock.lock();
			// Trigger registration runs under the lock like the other operations that change tm's
			// state.
			tm.registerCommitTimeUpdateWhereTrigger(triggerName, priority, selection, condition, updateWhereProcedure);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
		final String triggerName,
		final int priority,
		final ISelection selection,
		final ICondition baseStoreCondition,
		final IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		try {
			sharedLock.lock();
			tm.registerInsertionTimeUpdateWhereTrigger(
				triggerName,
				priority,
				selection,
				baseStoreCondition,
				updateWhereProcedure);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(final String storeName, final String triggerName)
		throws DatastoreTransactionException {
		// The name is checked before locking, as in startTransaction.
		checkStoreNames(storeName);
		try {
			sharedLock.lock();
			tm.unregisterCommitTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(final String storeName, final String triggerName)
		throws DatastoreTransactionException {
		checkStoreNames(storeName);
		try {
			sharedLock.lock();
			tm.unregisterInsertionTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			sharedLock.unlock();
		}
	}

	@Override
	public void addTransactionListener(final ITransactionListener listener) {
		// Uses runBlockingOperation, which lets runtime exceptions through unchanged, unlike
		// getMetadata and performInTransaction.
		runBlockingOperation(() -> tm.addTransactionListener(listener));
	}

	@Override
	public void removeTransactionListener(final ITransactionListener listener) throws IllegalArgumentException {
		runBlockingOperation(() -> tm.removeTransactionListener(listener));
	}

	/**
	 * Runs the operation while holding the lock and releases it afterwards. Exceptions pass
	 * through as thrown.
	 */
	private void runBlockingOperation(final Runnable operation) {
		try {
			sharedLock.lock();
			operation.run();
		} finally {
			sharedLock.unlock();
		}
	}

	/**
	 * Checked exceptions such as DatastoreTransactionException are turned into
	 * IxdaRoRuntimeException, so callers cannot catch them by their original type.
	 */
	private <R> R callBlockingOperation(final Callable<R> operation) {
		// Both checked and unchecked exceptions are wrapped. The finally releases the lock before
		// the wrapped exception reaches the caller.
		try {
			sharedLock.lock();
			return operation.call();
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException(e);
		} finally {
			sharedLock.unlock();
		}
	}

	/**
	 * Throws only for the first unknown name. An empty array passes.
	 */
	private void checkStoreNames(final String... storeNames) throws DatastoreTransactionException {
		final String errorMsg = checkStore(storeNames);
		if (null != errorMsg) {
			throw new DatastoreTransactionException(errorMsg);
		}
	}

	/**
	 * Same check as checkStoreNames, reported as NullPointerException instead.
	 */
	private void checkStoreNamesNpe(final String... storeNames) throws NullPointerException {
		final String errorMsg = checkStore(storeNames);
		if (null != errorMsg) {
			throw new NullPointerException(errorMsg);
		}
	}

	@Nullable
	private String checkStore(final String[] storeNames) {
		// Store names are read afresh on each call, so a store known to tm at call time is
		// accepted. This metadata read takes no lock.
		final Collection<String> datastoreStoresNames = tm.getMetadata().getStoreNames();
		for (final String storeName : storeNames) {
			if (!datastoreStoresNames.contains(storeName)) {
				// Example: names {"A", "X"} with stores A and B. A passes, and X yields "Could not
				// find store X in datastore stores : " followed by the collection's string form.
				return String.format(COULD_NOT_FIND_STORE_IN_DATASTORE, storeName, datastoreStoresNames);
			}
		}
		// Null means every given name is a known store.
		return null;
	}

	/**
	 * Neither argument is checked for null. A null lock fails with NullPointerException at the
	 * first locked operation.
	 */
	public DecoratedDatastoreTransactionManager(final Lock sharedLock, final AlterableTransactionManager tm) {
		this.sharedLock = sharedLock;
		this.tm = tm;
	}

}
