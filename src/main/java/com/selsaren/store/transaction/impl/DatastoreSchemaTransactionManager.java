package com.selsaren.store.transaction.impl;

import com.ixdaro.util.impl.IdentityHashSet;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IStoreTransactionStatistics;
import com.selsaren.store.transaction.ITransactionListener;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.TransactionStatisticsOption;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * This class defines the actions that we take with a datastore schema transaction.
 *
 *
 */
public class DatastoreSchemaTransactionManager implements IDatastoreSchemaTransactionManager {

	/** Logger */
	private static final Logger logger = Logger.getLogger(DatastoreSchemaTransactionManager.class.getName());

	public static final String TIMER_SCHEMA_TRANSACTION = "schema-transaction";
	public static final String TIMER_TRANSACTION_TYPE = "transaction-by-type";
	public static final String TIMER_SCHEMA_COMMIT = "schema-commit";

	public static final String TIMER_SCHEMA_PREPARE_COMMIT = "schema-prepare-commit";
	public static final String TIMER_SCHEMA_ADD = "schema-add";
	public static final String TIMER_SCHEMA_NOTIFY_COMMIT_START = "schema-notify-commit-start";
	public static final String TIMER_SCHEMA_NOTIFY_COMMIT_END = "schema-notify-commit-end";
	public static final String TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK = "schema-notify-commit-rollback";

	static {
		// Registers the timers' parent-child layout once per class load; prepare-commit is nested
		// under schema-commit.
		StopWatch.get().setChild(TIMER_SCHEMA_TRANSACTION, "transaction");
		StopWatch.get().setPureSum(TIMER_TRANSACTION_TYPE);
		StopWatch.get().setChild(TIMER_SCHEMA_ADD, "add");
		StopWatch.get().setChild(TIMER_SCHEMA_COMMIT, "commit");
		StopWatch.get().setChild(TIMER_SCHEMA_PREPARE_COMMIT, TIMER_SCHEMA_COMMIT);
	}

	/**
	 * Defines the store status of a transaction
	 *
	 *
	 */
	protected static class StoreStatus {
		/** The stores that could be written at some point during the transaction */
		final int[] writtenStores;
		/** The stores actually written at some point during the transaction */
		final int[] committedStores;
		/** The stores locked during the transaction */
		final int[] lockedStores;

		public StoreStatus(int[] writtenStores, int[] committedStores, int[] lockedStores) {

			super();
			this.writtenStores = writtenStores;
			this.committedStores = committedStores;
			this.lockedStores = lockedStores;
		}
	}

	/** Datastore schema */
	protected final IMultiVersionDatastoreSchema datastoreSchema;

	/** Id generator for transactions */
	protected final AtomicLong transactionIdGenerator = new AtomicLong(1);

	/** Current transaction id for each store */
	protected final long[] storesTransactionId;

	/**
	 * Set of the ids of the running transactions.
	 */
	protected final Map<Long, Boolean> runningTransactions;

	/** Mapping between transaction identifiers and the stores written in it */
	protected final Map<Long, StoreStatus> storesForCurrentTransaction;

	/** List of the registered transaction listeners */
	private final Set<ITransactionListener> transactionListeners;

	/**
	 * Constructor.
	 *
	 * @param datastoreSchema The associated datastore schema
	 */
	public DatastoreSchemaTransactionManager(IMultiVersionDatastoreSchema datastoreSchema) {
		super();
		this.datastoreSchema = datastoreSchema;
		// Store ids index storesTransactionId directly, so the array covers ids 0 to maxStoreId. A
		// max id of 4 gives 5 counters; with no stores the optional yields -1 and the array is
		// empty.
		final int maxStoreId = datastoreSchema.getMetadata().getMaxStoreId().orElse(-1);
		this.storesTransactionId = new long[maxStoreId + 1];
		this.storesForCurrentTransaction = new ConcurrentHashMap<>();
		this.runningTransactions = new ConcurrentHashMap<>();
		this.transactionListeners = Collections.synchronizedSet(IdentityHashSet.create());
	}

	@Override
	public void startTransaction(long transactionId, int[] storeIds, int[] committedStores, int[] storesToLockIds) {
		// create the transaction
		StopWatch.get().start(TIMER_SCHEMA_TRANSACTION);
		// The status is registered first so that prepare, commit and rollback can find the stores
		// by id.
		this.storesForCurrentTransaction.put(transactionId, new StoreStatus(storeIds, committedStores, storesToLockIds));

		// This must run before any store is marked below, since marking changes what
		// isInitialTransactionPossible returns. If one committed store refuses, every committed
		// store is marked impossible.
		final boolean isInitialTransaction = isInitialTransactionPossible(datastoreSchema, committedStores);
		// update the initial transaction flag
		if (!isInitialTransaction) {
			for (int storeId : committedStores) {
				datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
			}
		}

		// update the transaction IDs
		for (final int storeId : storeIds) {
			// Every store that may be written gets its counter bumped, including stores that end
			// up not committed.
			incrementStoreTransactionId(storeId);
		}
	}

	@Override
	public void prepareCommitTransaction(long transactionId, DatastoreSchemaTransactionInformation transactionInfo) {
		StopWatch.get().start(TIMER_SCHEMA_COMMIT);

		// This assumes startTransaction ran for this id; otherwise the status is null and the next
		// use throws NullPointerException.
		final StoreStatus storesInTransaction = this.storesForCurrentTransaction.get(transactionId);

		StopWatch.get().start(TIMER_SCHEMA_PREPARE_COMMIT);
		// Prepare the transaction
		this.datastoreSchema.prepareCommit(storesInTransaction.writtenStores);
		StopWatch.get().stop(TIMER_SCHEMA_PREPARE_COMMIT);

		// Notify the registered listeners
		notifyStartOfTransaction(transactionInfo);
		this.datastoreSchema.fireTransactionStarted(storesInTransaction.committedStores,
				datastoreSchema.getMostRecentVersion().getEpoch(),
				transactionInfo);

		// Only ids in runningTransactions get rollback notifications. A failure before this line
		// rolls back the stores without telling any listener.
		this.runningTransactions.put(transactionId, Boolean.TRUE);

		// Notify listeners of the update
		this.datastoreSchema.fireUpdate(storesInTransaction.committedStores,
				isInitialTransactionPossible(datastoreSchema, storesInTransaction.committedStores));

		// Update stores initial transaction status
		for (int storeId : storesInTransaction.committedStores) {
			datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
		}

		assert transactionInfo != null;
		// Statistics are gathered over the committed stores, which are passed as lockedStoresIds.
		final Map<IStoreFormat, IStoreTransactionStatistics> transactionStatistics =
				collectTransactionsStatistics(storesInTransaction.committedStores, transactionInfo.getStatisticsOption());
		transactionInfo.setTransactionStatistics(transactionStatistics);
	}

	private void notifyStartOfTransaction(DatastoreSchemaTransactionInformation transactionInfo) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_START);
		forEachListener(listener -> listener.transactionStarted(transactionInfo.getId(), transactionInfo));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_START);
	}

	/**
	 * Listener exceptions are logged and swallowed, so one failing listener cannot stop the others
	 * or abort the transaction step. Holding the set's own lock keeps add and remove from changing
	 * it during iteration.
	 */
	private void forEachListener(Consumer<ITransactionListener> action) {
		synchronized (transactionListeners) {
			transactionListeners.forEach(listener -> {
				try {
					action.accept(listener);
				} catch (final RuntimeException error) {
					logger.log(Level.WARNING, "Error throw by a transaction listener, silently ignored", error);
				}
			});
		}
	}

	@Override
	public void commitTransaction(long transactionId, DatastoreSchemaTransactionInformation transaction, IEpoch epoch) {
		final StoreStatus storesInTransaction = this.storesForCurrentTransaction.get(transactionId);
		this.datastoreSchema.commit(epoch, storesInTransaction.committedStores);

		// The commit timer started in prepareCommitTransaction and the transaction timer started
		// in startTransaction both end here. On rollback only the transaction timer is stopped.
		StopWatch.get().stop(TIMER_SCHEMA_COMMIT);
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);

		final IInternalDatastoreSchemaVersion newSchemaVersion = this.datastoreSchema.getMostRecentVersion();
		// The schema commit must leave the most recent version at the given epoch. A mismatch
		// throws before the version history records the commit.
		if (epoch.getId() != newSchemaVersion.getEpochId()) {
			throw new IllegalStateException("Expected epoch " + epoch + ", was " + newSchemaVersion.getEpoch());
		}
		this.datastoreSchema.getVersionHistory().onCommit(epoch);
	}

	/**
	 * Collects transaction statistics from each partition of each locked store in a transaction.
	 * The total number o records added or updated or deleted is computed iteratively by collecting
	 * the stats counters of each partitions affected by the transaction.
	 *
	 * The number of deleted records is computed by summing 1) dropped partitions number of records
	 * and 2) number of deleted records in existing partitions.
	 *
	 *
	 * @param lockedStoresIds the identifiers of stores affected by the store transaction
	 * @param option the type of options to use when collecting statistics (none, estimation, exact)
	 *
	 * @return a fully filled store transaction {@link IStoreTransactionStatistics} for each locked store
	 * registered by the store format.
	 */
	protected Map<IStoreFormat, IStoreTransactionStatistics> collectTransactionsStatistics(
			final int[] lockedStoresIds,
			final TransactionStatisticsOption option) {

		// With NONE no store is examined and an immutable empty map is returned.
		if (option == TransactionStatisticsOption.NONE) {
			return Collections.emptyMap();
		}

		final Map<IStoreFormat, IStoreTransactionStatistics> storesStatistics = new HashMap<>(lockedStoresIds.length);
		for (int storeId : lockedStoresIds) {
			IMultiVersionStore mvStore = datastoreSchema.getStore(storeId);

			IStoreTransaction storeTransaction = mvStore.getTransaction();
			// Stores without a transaction get no entry in the result.
			if (storeTransaction != null) {

				TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions = storeTransaction.getDroppedPartitions();

				final int maxPartitionId = storeTransaction.getMaxPartitionId();

				long nbAdded = 0;
				long nbUpdated = 0;
				long nbDeleted = 0;

				// Ids run up to and including maxPartitionId. A partition that is both written and
				// dropped counts in both branches.
				for (int partitionId = 0; partitionId <= maxPartitionId; partitionId++) {
					final IStorePartitionTransaction partitionTransaction = storeTransaction.getPartition(partitionId);
					final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartitionPair = droppedPartitions.get(partitionId);

					if (partitionTransaction != null) {
						switch (partitionTransaction.getType()) {
							case INITIAL:
								final IRecordSetTransaction records = partitionTransaction.getRecords();
								// Compute number of valid rows for initial transactions
								nbAdded += option == TransactionStatisticsOption.EXACT ? records.computeNumValidRows() : records.size();
								break;
							case INCREMENTAL:
								nbAdded += partitionTransaction.getImpact().getNbRecordsAdded();
								nbUpdated += partitionTransaction.getImpact().getNbRecordsUpdated();
								nbDeleted += partitionTransaction.getImpact().getNbRecordsDeleted();
								break;
							default:
								// Any partition type other than INITIAL or INCREMENTAL aborts the
								// whole collection.
								throw new UnsupportedOperationException("Cannot operate on type " + partitionTransaction.getType());
						}
					}

					if (droppedPartitionPair != null) {
						// Dropped records are counted from the partition's most recent version.
						final IInternalRecordSetVersion records = droppedPartitionPair.getRight().getMostRecentVersion().getRecords();
						// Add the size of the dropped partitions to the number of deleted records
						nbDeleted += option == TransactionStatisticsOption.EXACT ? records.computeNumValidRows() : records.size();
					}
				}

				final IStoreMetadata metadata = mvStore.getMetadata();
				// Entries are keyed by store format, so a later store with an equal format
				// replaces the earlier entry.
				storesStatistics.put(
						// Use the store format object as key
						metadata.getStoreFormat(),
						new DatastoreSchemaTransactionInformation.StoreTransactionStatistics(metadata.getName(), nbAdded, nbUpdated, nbDeleted));
			}
		}

		return storesStatistics;
	}

	/**
	 * Returns <code>true</code> iff an initial transaction is possible on the given stores.
	 */
	public static boolean isInitialTransactionPossible(IMultiVersionDatastoreSchema datastoreSchema, int[] storesCommittedInto) {

		// An empty array yields true, because allMatch on an empty stream is true.
		return Arrays.stream(storesCommittedInto).allMatch(storeId -> datastoreSchema.getStore(storeId).isInitialTransactionPossible());
	}

	@Override
	public void rollbackTransaction(long transactionId) {
		// The entry is removed first, so a second rollback of the same id throws
		// NoTransactionException.
		final StoreStatus storesInTransaction = this.storesForCurrentTransaction.remove(transactionId);
		if (storesInTransaction == null) {
			throw new NoTransactionException();
		}
		// All stores that could be written are rolled back, not only the committed ones.
		rollbackStores(storesInTransaction.writtenStores);

		// Stop the transaction timer
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);

		// Notify the listeners
		if (runningTransactions.remove(transactionId) != null) {
			this.datastoreSchema.fireTransactionRolledback(storesInTransaction.committedStores);
			notifyRollbackOfTransaction(transactionId);
		}
	}

	protected void rollbackStores(int[] stores) {
		this.datastoreSchema.rollback(stores);
	}

	@Override
	public void fireTransactionRolledBack(int[] lockedStoresIds, long transactionId) {
		// Unlike rollbackTransaction, this leaves both maps untouched, so endTransaction still has
		// to clear them.
		if (this.runningTransactions.get(transactionId) != null) {
			final StoreStatus storesInTx = this.storesForCurrentTransaction.get(transactionId);
			this.datastoreSchema.fireTransactionRolledback(storesInTx.committedStores);
			notifyRollbackOfTransaction(transactionId);
		}
	}

	private void notifyRollbackOfTransaction(long transactionId) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK);
		forEachListener(listener -> listener.transactionRolledBack(transactionId));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK);
	}

	@Override
	public void fireTransactionCommitted(int[] lockedStoresIds, long transactionId, IEpoch epoch) {
		// Registered listeners are told before the schema fires its own committed event.
		notifyCommitOfTransaction(transactionId, epoch);

		// The status must still be present, so this has to run before endTransaction removes it.
		final StoreStatus storeInTx = this.storesForCurrentTransaction.get(transactionId);
		this.datastoreSchema.fireTransactionCommitted(storeInTx.committedStores, epoch);
	}

	private void notifyCommitOfTransaction(long transactionId, IEpoch newEpoch) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_END);
		forEachListener(listener -> listener.transactionCommitted(transactionId, newEpoch));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_END);
	}

	@Override
	public void endTransaction(long transactionId) {
		// Removing an id that is not present does nothing, so calling this twice is harmless.
		this.runningTransactions.remove(transactionId);
		this.storesForCurrentTransaction.remove(transactionId);
	}

	/** Time, add */
	protected final ITimer addTimer = StopWatch.get().getTimer(TIMER_SCHEMA_ADD);

	@Override
	public void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records, boolean triggerInsertionTimeUpdateWhere) {
		this.addTimer.start();

		// Add the record
		final IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		if (triggerInsertionTimeUpdateWhere) {
			// With triggers, the whole block goes through the insertion-time triggers before
			// submission; otherwise each record is submitted as is.
			storeTransaction.applyInsertionTimeTriggersThenSubmit(records);
		} else {
			// No need to check if the store has triggers
			for (IRecordReader record : records) {
				storeTransaction.submitRecord(record);
			}
		}

		// Update the timer
		this.addTimer.stop();
	}

	@Override
	public void removeRecord(int storeId, IRecordReader key) {
		// Remove a single record
		final IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		storeTransaction.submitDeletion(key);
	}

	@Override
	public void deleteWhere(int storeId, ICompiledQuery query) {
		// Just delegate the query to the store transaction
		final IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		storeTransaction.submitDeleteWhere(query);
	}

	@Override
	public void dropPartitions(int storeId, TIntIntMap valuesByFields) {
		// Find the list of partitions ID for which to script the drop
		final IMultiVersionStore store = datastoreSchema.getStore(storeId);
		final IStoreTransaction storeTransaction = store.getOrCreateTransaction();

		// An empty value map drops every partition known to the store transaction.
		if (valuesByFields.isEmpty()) {
			storeTransaction.dropPartitions(
					storeTransaction.getPartitionIds(),
					valuesByFields);
		} else {
			storeTransaction.dropPartitions(
					getPartitionId(
							storeTransaction.getMetadata(),
							valuesByFields),
					valuesByFields);
		}
	}

	/**
	 * Computes the partition ids of a given store for a given values per partitioning field map.
	 *
	 * @param store the {@link IStoreMetadata store metadata} whose partitioning should be used
	 * @param valuesByField the values for fields on which to operate the selection of partitions
	 * @return the partition ids (as a {@link TIntSet}) of the partitions of the given store
	 * for the given valuesByField.
	 */
	public static TIntSet getPartitionId(final IStoreMetadata store, final TIntIntMap valuesByField) {
		final IPartitioning partitioning = store.getPartitioning();
		// Keys and values come from the same map, so field i is paired with value i.
		return partitioning.getPossiblePartitionIds(valuesByField.keys(), valuesByField.values());
	}

	@Override
	public void updateWhere(
			int storeId,
			ICompiledQuery query,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			int[] dependantStoresIds) {
		datastoreSchema.updateWhere(
				storeId,
				query,
				updateWhereProcedure,
				dependantStoresIds);
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			String triggerName,
			int priority,
			ISelection selection,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		datastoreSchema.registerCommitTimeUpdateWhereTrigger(
				triggerName,
				priority,
				selection,
				condition,
				updateWhereProcedure);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			String triggerName,
			int priority,
			ISelection selection,
			ICondition baseStoreCondition,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		datastoreSchema.registerInsertionTimeUpdateWhereTrigger(
				triggerName,
				priority,
				selection,
				baseStoreCondition,
				updateWhereProcedure);
	}

	@Override
	public void unregisterUpdateWhereTrigger(
			int storeId,
			String triggerName,
			boolean insertionTimeTrigger) throws DatastoreTransactionException {
		datastoreSchema.unregisterUpdateWhereTrigger(
				storeId,
				triggerName,
				insertionTimeTrigger);
	}

	@Override
	public void revertToVersion(final IDatastoreSchemaVersion targetVersion) {
		this.datastoreSchema.revertToVersion(targetVersion);
	}

	@Override
	public void addTransactionListener(@NonNull ITransactionListener listener) {
		// Duplicates are detected by identity, not equals; the same object registered twice
		// throws.
		final boolean added = transactionListeners.add(listener);
		if (!added) {
			throw new IllegalArgumentException("Listener already present: " + listener);
		}
	}

	@Override
	public void removeTransactionListener(@NonNull ITransactionListener listener) throws IllegalArgumentException {
		boolean removed = transactionListeners.remove(listener);
		if (!removed) {
			throw new IllegalArgumentException("Listener not registered: " + listener);
		}
	}

	@Override
	public long createTransactionId() {
		// The first id handed out is 1.
		return transactionIdGenerator.getAndIncrement();
	}

	@Override
	public long getStoreTransactionId(int storeId) {
		// Ids above the max store id known at construction throw ArrayIndexOutOfBoundsException.
		return this.storesTransactionId[storeId];
	}

	@Override
	public void incrementStoreTransactionId(int storeId) {
		this.storesTransactionId[storeId]++;
	}

	@Override
	public IMultiVersionDatastoreSchema getDatastoreSchema() {
		return datastoreSchema;
	}

	public void restoreListenersFrom(DatastoreSchemaTransactionManager schemaTransactionManager) {
		// Copies another manager's listeners. Ones already present are skipped rather than
		// rejected, unlike addTransactionListener.
		transactionListeners.addAll(schemaTransactionManager.transactionListeners);
	}

}
