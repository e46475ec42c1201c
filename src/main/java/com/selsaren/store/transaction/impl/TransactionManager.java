package com.selsaren.store.transaction.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.DatastoreTransactionCommitted;
import com.ixdaro.health.monitor.impl.DatastoreTransactionStarted;
import com.ixdaro.store.impl.DatastoreTransactionQueryRunner;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.impl.DatastoreSchemaVersion;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.query.impl.InvalidQueryExceptionBuilder;
import com.selsaren.store.query.impl.QueryValidator;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.AppendOnlyByteRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IEditInstructions;
import com.selsaren.store.transaction.IStoreLocking;
import com.selsaren.store.transaction.ITransactionExceptionHandler;
import com.selsaren.store.transaction.ITransactionListener;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.TransactionStatisticsOption;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.IntIntArrayListMultiMap;
import com.selsaren.util.impl.QfsConcurrency;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Creates, commits and reverts transactions on initial stores. */
public class TransactionManager implements ITransactionManager {

	/** Class logger. */
	private static final Logger LOGGER = MessagesDatastore.getLogger(TransactionManager.class);

	/**
	 * When copying records from tuples, the work is split into chunks of this size.
	 */
	public static int TUPLES_TRANSFORMATION_SPLIT_SIZE = 1024;

	/** Name of the timer that times the overall commit. */
	public static final String TIMER_COMMIT = "commit";

	/**
	 * Name of the timer that tracks the preparation of commit (waiting for published partitions and optionnal
	 * merges).
	 */
	public static final String TIMER_PREPARE_COMMIT = "prepare-commit";

	/** Name of the timer that tracks the cost of synchronizing the transaction log handler to disk. */
	public static final String TIMER_SYNCLOGHANDLER = "sync-loghandler";

	/** Name of the timer that tracks additions. */
	public static final String TIMER_ADD = "add";

	/** Name of the timer that tracks the time to publish the meta data to the transaction log. */
	public static final String TIMER_ADD_LOGHANDLER = "add-loghandler";

	/** Name of the timer that tracks the removals. */
	public static final String TIMER_REMOVE = "remove";

	static {

		// These legends only describe timers. The parent-child nesting between timers is declared
		// at the end of this block.
		StopWatch.get()
				.setLegend(
						"transaction",
						"The overall transaction time, from locks acquisition in #startTransaction() to the end of #commit(). This includes propagating the data to the datastore listeners, including ActivePivot, and waiting for their #transactionCommitted() method to be done.");

		StopWatch.get()
				.setLegend("schema-add", "The time spent on adding records to the stores.");

		StopWatch
				.get()
				.setLegend(
						"schema-commit",
						"The time spent on committing the transaction in the datastore.");

		StopWatch
				.get()
				.setLegend(
						"schema-prepare-commit",
						"The time spent to prepare for the previous commit operations. This includes waiting for all the records to have been flushed and written to each partitions, as well as the store compactions.");

		StopWatch
				.get()
				.setLegend(
						"schema-transaction",
						"The overall transaction time in the datastore from locks acquisition in #startTransaction(). This includes propagating the records to the continuous selection but not #transactionCommitted().");

		StopWatch.get().setLegend(TIMER_ADD,
				"The time spent on adding records. This includes adding records to the stores and to the transaction log (if any).");

		StopWatch.get().setLegend(TIMER_ADD_LOGHANDLER,
				"The time spent writing the records to the transaction log (if any).");

		StopWatch
				.get()
				.setLegend(
						TIMER_COMMIT,
						"The time spent on committing the transaction in the datastore schema and waiting for the transaction log to be flushed to disk (if any).");

		StopWatch
				.get()
				.setLegend(
						TIMER_PREPARE_COMMIT,
						"The time spent on preparing transaction commit for the transaction in the datastore schema.");

		StopWatch
				.get()
				.setLegend(TIMER_SYNCLOGHANDLER,
						"The time spent waiting for the transaction log to be flushed to disk (if any).");

		StopWatch.get().setLegend(TIMER_REMOVE, "The time spent on removing records.");

		StopWatch
				.get()
				.setLegend(
						"incr-submitupdatewheretriggers",
						"The time spent on performing update where procedures in an incremental transaction.");

		StopWatch
				.get()
				.setLegend(
						"init-submitupdatewheretriggers",
						"The time spent on publishing changes made by update where procedures in an initial transaction.");

		StopWatch
				.get()
				.setLegend(
						"incr-updatewheretriggers",
						"The time spent on flusing work units to the store.");

		StopWatch
				.get()
				.setLegend("init-publish",
						"The time spent on publishing records made by intial transaction to continuous selection.");

		StopWatch.get()
				.setLegend("drop-empty-partitions",
						"The time spent on dropping an empty partition.");

		StopWatch
				.get()
				.setLegend("incr-publish",
						"The time spent on calculting impact of a transaction and publishing the changes to view.");

		StopWatch
				.get()
				.setLegend(
						"incr-incomingrefupdate",
						"The time spent on updationg the materialized references of stores that target an initial store and propagating the impacts.");

		StopWatch
				.get()
				.setLegend(
						"full-bulk-refupdate",
						"The time spent on updating all the references for the initial bulk transaction.");

		StopWatch
				.get()
				.setLegend(
						"full-publish-to-view",
						"The time spent on sending all the flattened records to the continuous selections for the initial bulk transaction. This includes sending the records to ActivePivot.");

		StopWatch
				.get()
				.setLegend(
						"incr-bulk-incomingrefupdate",
						"The time spent on updating the incoming references for the incremental bulk transactions.");

		StopWatch
				.get()
				.setLegend(
						"incr-bulk-refupdate",
						"The time spent on updating the outgoing references for the incremental bulk transactions.");

		StopWatch
				.get()
				.setLegend(
						"publish-to-view",
						"The time spent on spending the added, removed and updated flattened records to the continuous selections for the incremental bulk transactions. This includes sending the records to ActivePivot.");

		// The add, remove and commit timers nest under "transaction". The transaction-log timers
		// nest under add and commit, so their time is part of those totals.
		StopWatch.get().setChild(TIMER_COMMIT, "transaction");
		StopWatch.get().setChild(TIMER_ADD, "transaction");
		StopWatch.get().setChild(TIMER_REMOVE, "transaction");
		StopWatch.get().setChild(TIMER_ADD_LOGHANDLER, TIMER_ADD);
		StopWatch.get().setChild(TIMER_SYNCLOGHANDLER, TIMER_COMMIT);
	}

	/** Monitors the all transactions. */
	protected QuantityMonitor transactionMonitor = new QuantityMonitor(TIMER_COMMIT);

	/** Monitors the added records. */
	protected QuantityMonitor addedRecordsMonitor = new QuantityMonitor(TIMER_ADD);

	/** Monitors the removed records. */
	protected QuantityMonitor removedRecordsMonitor = new QuantityMonitor(TIMER_REMOVE);

	/** Information used for current transactions. */
	protected final ThreadLocal<DatastoreSchemaTransactionInformation> current = new ThreadLocal<>();

	/** Transaction manager for initial data. */
	private final IDatastoreSchemaTransactionManager schemaTransactionManager;

	/** Datastore store locking mechanism. */
	protected final IStoreLocking storeLocking;

	/**
	 * For each store, a boolean that is <code>true</code> when the store is being modified within a transaction.
	 */
	protected final AtomicBoolean[] writableStores;

	/** Datastore schema. */
	protected final MultiVersionDatastoreSchema schema;

	/** Lock on epochs. */
	protected final Lock epochLock;

	/** Used to time the {@link IDatastoreSchemaTransactionManager#addRecords(int, IRecordBlock, boolean)} method. */
	protected final ITimer addTimer = StopWatch.get().getTimer(TIMER_ADD);

	/**
	 * Used in {@link IDatastoreSchemaTransactionManager#removeRecord(int, IRecordReader)} method. This timer is on
	 * {@link ITransactionManager} level as not every record is removed by key in the underlying store.
	 */
	protected final ITimer removeTimer = StopWatch.get().getTimer(TIMER_REMOVE);

	/** Whether the manager has been stopped. */
	protected volatile boolean stopped = false;

	/**
	 * Constructor.
	 *
	 * @param schemaTransactionManager transaction manager for initial data
	 * @throws NullPointerException when schemaTransactionManager is <code>null</code>
	 */
	public TransactionManager(final IDatastoreSchemaTransactionManager schemaTransactionManager)
			throws NullPointerException {
		if (schemaTransactionManager == null) {
			throw new NullPointerException("Cannot create transaction manager on null schema transaction manager.");
		}
		this.schemaTransactionManager = schemaTransactionManager;
		this.schema = (MultiVersionDatastoreSchema) schemaTransactionManager.getDatastoreSchema();
		// Store ids are used as array indexes, so the arrays have one slot more than the highest
		// id. An empty schema gives -1 + 1 = 0 slots, and a highest id of 7 gives 8.
		final int storesCount = this.schema.getMetadata().getMaxStoreId().orElse(-1) + 1;
		this.writableStores = new AtomicBoolean[storesCount];
		for (int i = 0; i < storesCount; i++) {
			this.writableStores[i] = new AtomicBoolean(false);
		}
		this.storeLocking = new StoreLocking(storesCount);
		// A fair lock: waiting commits obtain it in arrival order.
		this.epochLock = new ReentrantLock(true);
	}

	@Override
	public ITransactionManager asTransactionManager() {
		return this;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.schema.getMetadata();
	}

	/**
	 * Getter for schemaTransactionManager.
	 *
	 * @return schemaTransactionManager
	 */
	public IDatastoreSchemaTransactionManager getSchemaTransactionManager() {
		return this.schemaTransactionManager;
	}

	@Override
	public void performMaintenanceOperation(final Runnable operation) throws IllegalArgumentException {
		final DatastoreSchemaTransactionInformation tInfo = this.current.get();
		// A nested maintenance operation on the same thread already holds every store lock, so it
		// runs inline instead of locking again.
		if (tInfo instanceof MaintenanceOperationInformation) {
			// Here we are already in a maintenance operation, we do nothing:
			operation.run();
		} else if (tInfo != null) {
			throw new IllegalStateException(
					"This thread has already started a transaction. It cannot perform a maintenance operation until this transaction is committed or rolled back.");
		} else {
			// Even if the maintenance operation is not done on a specific store, we want
			// it to run on a "clean" datastore state: we thus lock everything:
			final int[] storesToLock = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
			final List<Lock> storeLocks = getStoreLocks(storesToLock);
			lockStores(storeLocks);
			// While the operation runs, this marker makes startTransaction and commitTransaction
			// on this thread fail.
			this.current.set(new MaintenanceOperationInformation());
			try {
				operation.run();
			} finally {
				// Cleared before unlocking, in all cases, so an exception from the operation still
				// releases every store.
				this.current.remove();
				unlockStores(storeLocks);
			}
		}
	}

	@Override
	public boolean resetBranch(
			final String branch,
			final String target,
			final boolean safe) throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		if (null == branch) {
			throw new IllegalArgumentException("branch is null");
		}
		if ("".equals(branch)) {
			throw new IllegalArgumentException("The empty string is not a valid branch name");
		}
		if (null == target) {
			throw new IllegalArgumentException("target is null");
		}
		if (branch.equals(target)) {
			throw new IllegalArgumentException("The 2 parameters are equal: " + branch);
		}

		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> history = this.schema.getVersionHistory();
		final IInternalDatastoreSchemaVersion targetVersion;

		// The whole reset runs in one transaction that locks every store. The checks and the
		// revert therefore see the same state.
		final Properties props = new Properties();
		props.setProperty("BRANCH", branch);
		startTransactionForShadowRevert(props);
		try {
			if (safe) {
				final Map<String, IBranchInfo> map = BranchInfo.asMap(history.getBranches());// Could be a more
																																											// efficient way to get the
																																											// 2 needed branches
				final IBranchInfo b = map.get(branch), targetBranch = map.get(target);
				if (null == b) {
					throw new UnknownBranchException(branch);
				} else if (null == targetBranch) {
					throw new UnknownBranchException(target);
				}
				IBranchInfo ancestor, descendant;
				// The branch that started first is taken as the possible ancestor of the other.
				if (b.getStart() < targetBranch.getStart()) {
					ancestor = b;
					descendant = targetBranch;
				} else {
					ancestor = targetBranch;
					descendant = b;
				}
				final String expectedBranch = ancestor.getName();
				// Checking ancestor/descendant relation
				if (descendant.getParentBranch() != null && !descendant.getParentBranch().equals(expectedBranch)) {
					// Walk up the descendant's parent chain until reaching a branch whose parent
					// is the ancestor. Leaving the known branches means the two branches are
					// unrelated, and the reset is refused.
					do {
						descendant = map.get(descendant.getParentBranch());
						if (null == descendant) {
							// b is not a descendant of targetBranch
							rollbackTransaction();
							return false;
						}
					} while (!descendant.getParentBranch().equals(expectedBranch));
				}
				// A fork point before the ancestor's head means the ancestor moved on after the
				// descendant forked. That case is treated as having no safe way to reset.
				if (descendant.getForkPoint() < ancestor.getHead()) {
					// There is no "safe way"
					rollbackTransaction();
					return false;
				}
			}
			// Now the actual job (the easy part):
			targetVersion = history.getHead(target);
		} catch (final RuntimeException e) {
			// Any failure during the checks releases the transaction before the exception
			// propagates.
			rollbackTransaction();
			throw e;
		}
		// Reverts inside the transaction started above and commits it. Passing false for start
		// reuses that transaction instead of opening a second one.
		revertToVersion(targetVersion, false, true);
		return true;
	}

	protected long startTransactionForShadowRevert(final Properties properties) throws DatastoreTransactionException {
		// The last argument marks the next operation as a revert. This skips the insertion-time
		// update-where check even though every store is locked.
		final int[] storeIds = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
		return startTransaction(properties, storeIds, false, true);
	}

	@Override
	public long startTransaction(final Properties properties, final String... storeNames)
			throws DatastoreTransactionException {
		final int[] storeIds = this.schema
				.getStoreIds(storeNames == null || storeNames.length == 0
						? this.schema.getStoreGraph().keySet()
						: Arrays.asList(storeNames));
		return startTransaction(properties, storeIds, false, false);
	}

	@Override
	public long startTransaction() throws DatastoreTransactionException {
		return startTransaction(false);
	}

	@Override
	public long startTransaction(final String... storeNames)
			throws DatastoreTransactionException, UnsupportedOperationException {
		return startTransaction(this.schema.getStoreIds(Arrays.asList(storeNames)));
	}

	/**
	 * Starts a transaction on all the stores.
	 *
	 * @param forRevertToVersion if <code>true</code>, for the current transaction a revert to a version will be the next operation
	 * @throws DatastoreTransactionException if the transaction cannot be started
	 */
	protected long startTransaction(final boolean forRevertToVersion)
			throws DatastoreTransactionException, UnsupportedOperationException {

		final int[] storeIds = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
		return startTransaction(null, storeIds, false, forRevertToVersion);
	}

	@Override
	public long startTransaction(final int[] storeIds)
			throws DatastoreTransactionException, UnsupportedOperationException {
		return startTransaction(null, storeIds, false, false);
	}

	/**
	 * Common implementation of the transaction start.
	 *
	 * @param properties The properties associated with the transaction.
	 * @param storeIds The writable stores (that is to say, all stores which will be modified in the transaction)
	 * @param afterShadowRevert Flag indicating whether the shadow for revert epoch has already been created
	 * @param forRevertToVersion if <code>true</code>, for the current transaction a revert to a version will be the next operation
	 * @throws DatastoreTransactionException if the transaction cannot be started
	 */
	protected long startTransaction(
			final Properties properties,
			int[] storeIds,
			final boolean afterShadowRevert,
			final boolean forRevertToVersion)
					throws DatastoreTransactionException, UnsupportedOperationException {

		storeIds = removeDuplicates(storeIds);
		final String branch = TransactionManagerUtil.getBranch(properties);
		final String parentBranch = TransactionManagerUtil.getParentBranch(properties);

		checkCanStartTransaction(storeIds, forRevertToVersion, parentBranch, branch);

		boolean needToRevert;
		int[] storeIdsToLock, storeIdsToCommit;
		IInternalDatastoreSchemaVersion parentVersion;
		if (!afterShadowRevert) {
			// Loop until the decision to revert and the set of stores to lock are made on a state
			// that no commit changed before the locks were taken. A pass that loses this race
			// releases its locks and starts over.
			while (true) {
				final IInternalDatastoreSchemaVersion latestVersion = this.schema.getMostRecentVersion();
				final long latestEpochId = latestVersion.getEpochId();

				// Check to see whether we need to revert
				parentVersion = getParentVersion(branch, parentBranch);
				// A parent head newer than the version just read means a commit landed between the
				// two reads. The snapshot is stale, so it is read again before anything is locked.
				if (parentVersion.getEpochId() > latestEpochId) {
					// Make sure there was no change before the version reading
					// and the locking
					continue;
				}

				// When the parent head is not the most recent epoch, the stores hold another
				// branch's data. They must first be brought back to the parent version. That
				// happens in a shadow transaction on the parent's branch, and then this method
				// calls itself to start the requested transaction on top of it.
				needToRevert = parentVersion.getEpochId() != latestEpochId;

				// Are we creating a new branch?
				final boolean newBranch = !branch.equals(parentVersion.getEpoch().getBranch());

				// Reverting, building on a shadow epoch or starting a new branch touches every
				// store. So all stores are locked and committed, not only the impacted ones.
				if (needToRevert || parentVersion.getEpoch().isShadow() || newBranch) {
					// We are reverting or creating a new branch => lock all the stores
					storeIdsToLock = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
					storeIdsToCommit = storeIdsToLock;
				} else {
					// default behaviour => lock the stores that can be written to, and the stores
					// that will be impacted by the changes in the transaction
					storeIdsToLock = getStoresToLock(this.schema, storeIds);
					storeIdsToCommit = getStoresToCommit(this.schema, storeIds);
				}

				// Lock desired stores
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.log(
							Level.FINER,
							"Starting a transaction in branch " + branch + ". Trying to acquire locks on stores: "
									+ this.schema.getStoreNames(storeIdsToLock));
				}
				final List<Lock> locks = getStoreLocks(storeIdsToLock);
				lockStores(locks);

				// Make sure there was not any change to the schema before
				// the locking
				final long epochAfterLock = this.schema.getMostRecentVersion().getEpochId();
				if (latestEpochId == epochAfterLock) {
					break;
				} else {
					unlockStores(locks);
				}
			}
		} else {
			// Only the recursive call that follows a shadow revert takes this path. The shadow
			// commit kept its locks, so every store is still held and nothing is locked again
			// here.
			needToRevert = false;
			storeIdsToLock = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
			storeIdsToCommit = storeIdsToLock;
			parentVersion = null;
		}

		// Initialise the transaction context
		this.schema.setUpTransactionContext(storeIdsToLock);

		// The context is set up on every path, including after a shadow revert, because committing
		// the shadow transaction tore the previous context down.
		if (!needToRevert) {
			return startTransactionNoRevert(branch, false, storeIds, storeIdsToCommit, storeIdsToLock, properties);
		} else {
			if (afterShadowRevert) {
				throw new IllegalStateException("" + branch);
			}
			// Otherwise, all the stores are locked: revert

			// Create a shadow epoch for revert
			startTransactionNoRevert(
					parentVersion.getEpoch().getBranch(),
					true,
					storeIdsToLock,
					storeIdsToLock,
					storeIdsToLock,
					properties);
			// Revert to appropriate epoch and commit the shadow transaction
			revertToVersion(parentVersion, false, true);

			// Start a new transaction (this will lock the datastore if a revert occured)
			return startTransaction(properties, storeIds, true, forRevertToVersion);
		}
	}

	/**
	 * Returns the ids of the stores that need to be locked when transaction impacts the stores whose id are given as {@code storesToWrite}.
	 *
	 * @param schema The current {@link IMultiVersionDatastoreSchema datastore schema}/
	 * @param storesToWrite The ids of the stores that will be modified by the transaction.
	 * @return The ids of the stores that will be affected by a transaction modifying stores with ids {@code storesToWrite}, including of that course the stores to write.
	 */
	public static int[] getStoresToLock(
			final IMultiVersionDatastoreSchema schema,
			final int[] storesToWrite) {
		final Set<String> storeNames = schema.getStoreNames(storesToWrite);
		final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph = schema.getStoreGraph();
		// Besides the written stores, this locks the stores that reach them in the store graph and
		// the stores reached from them. A store read by a written one is then never read halfway
		// through the transaction's changes.
		final Set<String> nameOfStoresToLock = graph.getReachers(storeNames);
		final Set<String> reachableStoresToLock = graph.getReached(storeNames);

		/**
		 * Some stores might not impact any of the stores to write, and even so might be read by one of them.
		 *
		 * In that case, it is safer to also lock them so a store with id x among 'storesToWrite' is not read independently from the remaining stores to write.
		 */
		final Set<String> fullList = new HashSet<>(storeNames);
		fullList.addAll(nameOfStoresToLock);
		fullList.addAll(reachableStoresToLock);

		return schema.getStoreIds(fullList);
	}

	/**
	 * Returns the ids of the stores that need to be committed when transaction impacts the stores whose id are given as {@code storesToWrite}.
	 *
	 * @param schema The current {@link IMultiVersionDatastoreSchema datastore schema}/
	 * @param storeIds The ids of the stores that will be modified by the transaction.
	 * @return The ids of the stores that need to be committed, including of that course the stores to write.
	 */
	public static int[] getStoresToCommit(
			final IMultiVersionDatastoreSchema schema,
			final int[] storeIds) {
		final Set<String> storeNames = schema.getStoreNames(storeIds);
		// Only the stores reaching the written ones are committed. Stores that are only reached
		// are locked but not committed.
		final Set<String> nameOfStoresToLock = schema.getStoreGraph().getReachers(storeNames);
		return schema.getStoreIds(nameOfStoresToLock);
	}

	/**
	 * {@link #startTransaction(String...)} method implementation, when no revert is needed.
	 *
	 * @param branch branch to start transaction on
	 * @param shadow whether the transaction is shadow
	 * @param writableStoreIds IDs of the stores that will be written.
	 * @param storeIdsToCommit IDs of the stores that have to be committed.
	 * @param storeIdsToLock IDs of the stores that have to be locked.
	 * @param properties The properties associated with the transaction.
	 * @throws DatastoreTransactionException if the transaction cannot be started
	 */
	protected long startTransactionNoRevert(
			final String branch,
			final boolean shadow,
			final int[] writableStoreIds,
			final int[] storeIdsToCommit,
			final int[] storeIdsToLock,
			final Properties properties) throws DatastoreTransactionException {
		final long transactionId = getSchemaTransactionManager().createTransactionId();
		// Stores become writable before the underlying transaction starts. The transaction is
		// attached to the thread only after that start succeeds.
		markStoresWritable(writableStoreIds, true);
		// Create transaction information and associate it to the current thread.
		final DatastoreSchemaTransactionInformation transaction = new DatastoreSchemaTransactionInformation(
				this.schema.getMetadata(),
				transactionId,
				branch,
				shadow,
				writableStoreIds,
				storeIdsToCommit,
				storeIdsToLock,
				getTransactionStatisticsOption(transactionId, properties));
		StopWatch.get().start("transaction");
		getSchemaTransactionManager().startTransaction(
				transactionId,
				transaction.getWritableStoreIds(),
				transaction.getCommittedStoreIds(),
				transaction.getLockedStores());
		this.current.set(transaction);

		// Shadow transactions only serve a revert, so they raise no health event and no log line.
		if (!shadow) {
			final Set<String> storeNames = Arrays.stream(writableStoreIds)
					.mapToObj(storeId -> this.schema.getMetadata().getStoreMetadata(storeId).getName())
					.collect(Collectors.toSet());
			IHealthEventDispatcher.onEvent(new DatastoreTransactionStarted(transaction, storeNames));

			if (LOGGER.isLoggable(Level.FINER) && !branch.equals(IEpoch.MASTER_BRANCH_NAME)) {
				LOGGER.log(
						Level.FINER,
						"Starting a transaction in branch " + branch + ". Stores "
								+ this.schema.getStoreNames(storeIdsToLock) + " are locked.");
			}
		}
		return transactionId;
	}

	/**
	 * Deduplicates id, if duplicates are found.
	 *
	 * @param storeIds array of store ids to check for duplicates
	 * @return {@code storeIds} without duplicates
	 */
	protected int[] removeDuplicates(final int[] storeIds) {
		final TIntSet ids = new TIntHashSet(storeIds.length);
		ids.addAll(storeIds);
		// An array without duplicates is returned as is. A deduplicated one comes from a hash set
		// and does not keep the input order.
		if (ids.size() != storeIds.length) {
			if (LOGGER.isLoggable(Level.FINE)) {
				final TIntIntMap duplicates = new QIntIntHashMap();
				for (final int storeId : storeIds) {
					// The first sighting puts 1 and each later one adds 2, so any id listed twice
					// ends above 1 and survives the filter. For example, [3, 5, 3] gives {3: 3, 5:
					// 1}.
					duplicates.adjustOrPutValue(storeId, 2, 1);
				}
				duplicates.retainEntries((ignored, count) -> count > 1);
				final Collection<String> names = IntStream.of(duplicates.keys())
						.mapToObj(storeId -> this.schema.getStore(storeId).getMetadata().getName())
						.collect(Collectors.toList());
				LOGGER.fine(
						"Some stores appear several times in the list of stores of the transaction. Names: " + names);
			}
			return ids.toArray();
		}
		return storeIds;
	}

	/**
	 * Check that we can start a transaction in current context.
	 *
	 * @param storeIds IDs of the stores that will be written.
	 * @param forRevertToVersion if <code>true</code>, for the current transaction a revert to a version will be the next operation
	 * @param parentBranch the parent branch requested
	 * @param branch the branch requested
	 * @throws IllegalStateException when invoked on a stopped transaction manager.
	 * @throws DatastoreTransactionException when this thread has already started a transaction or a maintenance operation.
	 * @throws DatastoreTransactionException when no store
	 * @throws DatastoreTransactionException when a new branch is requested but the branch already exists
	 * @throws DatastoreTransactionException when one of the stores being locked has an insertion-time update where trigger and depends on another store.
	 */
	protected void checkCanStartTransaction(
			final int[] storeIds,
			final boolean forRevertToVersion,
			final String parentBranch,
			final String branch) throws DatastoreTransactionException {

		if (this.stopped) {
			throw new IllegalStateException("Tried to start a transaction on a stopped manager.");
		}

		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		if (transaction != null) {
			throw new DatastoreTransactionException(
					"This thread has already started a "
							+ (transaction instanceof MaintenanceOperationInformation ? "maintenance operation"
									: "transaction")
							+ " that must be completed before starting a new one.\n" + transaction);
		}
		// An empty store list is rejected, since no lock or commit set could be derived from it.
		if (storeIds.length == 0) {
			throw new DatastoreTransactionException("No store");
		}

		verifyNoTransactionOnRelatedStoresInsertionTimeUwp(storeIds, forRevertToVersion);

		// A parent branch in the properties means a new branch is requested, and that branch must
		// not already exist.
		final boolean createNewBranch = parentBranch != null;
		if (createNewBranch
				&& this.schema.getVersionHistory().getBranches().stream().anyMatch(info -> info.getName().equals(branch))) {
			throw new DatastoreTransactionException("The \"{0}\" branch already exists", branch);
		}
	}

	/**
	 * Get the {@link TransactionStatisticsOption} used.
	 *
	 * @param transactionId the transaction id
	 * @param properties the {@link Properties} used to create the transaction
	 * @return the {@link TransactionStatisticsOption} used.
	 * @throws IxdaRoRuntimeException when the {@link TransactionStatisticsOption} option is incorrect
	 */
	protected TransactionStatisticsOption getTransactionStatisticsOption(
			final long transactionId,
			final Properties properties) throws IxdaRoRuntimeException {
		if (properties == null) {
			return TransactionStatisticsOption.NONE;
		}
		// The value's string form must match a constant name exactly, as Enum.valueOf is
		// case-sensitive. Missing properties or a missing key give NONE.
		final Object property = properties.get("qfs.transaction.statistics.option");
		if (property == null) {
			return TransactionStatisticsOption.NONE;
		}
		try {
			return TransactionStatisticsOption.valueOf(Objects.toString(property));
		} catch (final IllegalArgumentException e) {
			throw new IxdaRoRuntimeException(
					"The option for the collection of the statistics in the transaction " + transactionId
							+ " is invalid.\n" + "The given option was '" + property + "' the valid options are "
							+ Arrays.toString(TransactionStatisticsOption.values()),
					e);
		}

	}

	/**
	 * Verify that the provided list of stores will not contain any store on which one opened a transaction whose related stores have an insertion-time update where.
	 *
	 * @param storeIds storeIds involved in this transaction.
	 * @param forRevertToVersion true if we are in a transaction reverting to a version.
	 * @throws DatastoreTransactionException if one of the stores being locked has an insertion-time update where trigger and depends on another store.
	 */
	protected void verifyNoTransactionOnRelatedStoresInsertionTimeUwp(
			final int[] storeIds,
			final boolean forRevertToVersion) throws DatastoreTransactionException {
		// A revert locks every store, so a trigger reading another store would always fail this
		// check.
		if (forRevertToVersion) {
			return;
		}
		final Map<Integer, List<IInsertionTimeUpdateWhereInfo>> contUwpInfoByStore = new HashMap<>();
		final IMultiVersionDatastoreSchema datastoreSchema = getSchemaTransactionManager().getDatastoreSchema();
		for (final int id : storeIds) {
			final List<IInsertionTimeUpdateWhereInfo> contUwps = datastoreSchema.getStore(id)
					.getRegisteredTriggeredInsertionTimeUpdateWhereInfos();
			if (!contUwps.isEmpty()) {
				contUwpInfoByStore.put(id, contUwps);
			}
		}
		final TIntSet writableStores = new QIntSet(storeIds, -1);
		for (final Map.Entry<Integer, List<IInsertionTimeUpdateWhereInfo>> entry : contUwpInfoByStore.entrySet()) {
			final int storeId = entry.getKey();
			final String baseStore = datastoreSchema.getStore(storeId).getMetadata().getName();
			for (final IInsertionTimeUpdateWhereInfo info : entry.getValue()) {
				for (final String fieldExpression : info.getAccessedFields()) {
					final ReachableField field = DeprecatedDatabaseApi.createReachableFieldFrom(
							baseStore,
							fieldExpression);
					// A field with no join path is read from the trigger's own store.
					if (field.getJoinPath().isEmpty()) {
						// Fields of same store are safe
						continue;
					}
					final IStoreMetadata[] stores = SchemaHelper.getStoresInFieldPath(getMetadata(), field);
					// Index 0 is the base store itself. Stores from index 1 on are navigated by
					// the trigger, and writing any of them in the same transaction is refused.
					for (int i = 1; i < stores.length; i++) {
						final IStoreMetadata targetStore = stores[i];
						final int targetId = targetStore.getId();
						if (writableStores.contains(targetId)) {
							throw new DatastoreTransactionException(
									"Cannot start a transaction on a store with an insertion-time update where trigger and another store read by this update where."
											+ " Concerned stores are " + baseStore + " and " + targetStore.getName()
											+ " ; the insertion-time updatewhere trigger is " + info.getName() + ".");
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieves the latest version on the given branch.
	 *
	 * @param branch branch
	 * @param parent {@code branch}'s parent branch, may point at an epoch far in its history. When it is {@code null} then the master branch is used
	 * @return The latest version on branch
	 * @throws DatastoreTransactionException If the requested branch does not exist and its parent branch does not exist either
	 */
	protected IInternalDatastoreSchemaVersion getParentVersion(
			final String branch,
			String parent) throws DatastoreTransactionException {
		if (null == parent) {
			parent = IEpoch.MASTER_BRANCH_NAME;
		}
		final IInternalDatastoreSchemaVersion latest = this.schema.getMostRecentVersion();
		// The most recent version is returned directly when it already belongs to the requested
		// branch.
		if (latest.getEpoch().getBranch().equals(branch)) {
			return latest;
		}
		try {
			return this.schema.getHead(branch);
		} catch (final UnknownBranchException e) {
			// An unknown branch is a new one and starts from its parent's head. The parent is
			// master when none is given.
			if (latest.getEpoch().getBranch().equals(parent)) {
				return latest;
			}
			try {
				return this.schema.getHead(parent);
			} catch (final UnknownBranchException e2) {
				// Both lookup failures are kept, so the message shows why the branch and its
				// parent were not found.
				e2.addSuppressed(e);
				throw new DatastoreTransactionException(
						e2,
						"Cannot start \"{0}\" branch because its parent does not exist: \"{1}\"",
						branch,
						parent);
			}
		}
	}

	/**
	 * Convert store names to store ids.
	 *
	 * @param storeNames store names
	 * @param schema a multi versioned schema
	 * @return store ids
	 */
	protected static int[] getStoreIds(
			final Collection<String> storeNames,
			final IMultiVersionDatastoreSchema schema) {
		final int[] storeIds = new int[storeNames.size()];
		int i = 0;
		for (final String storeName : storeNames) {
			storeIds[i++] = schema.getMetadata().getStoreId(storeName);
		}
		// Sorted so the ids can be passed to getStoreLocks, which expects ascending ids. All
		// threads then acquire store locks in the same order.
		Arrays.sort(storeIds);
		return storeIds;
	}

	/**
	 * Gets all the {@link Lock} corresponding to the provided stores.
	 *
	 * @param storeIds stores
	 * @return associated {@link Lock}
	 */
	protected List<Lock> getStoreLocks(final int[] storeIds) {
		// The stores are supposed to have been already ordered
		assert storeIds.length <= 1 || Arrays.equals(storeIds, IntStream.of(storeIds).sorted().toArray()) : "Unsorted list of store ids "
				+ Arrays.toString(storeIds);

		// Fetch or create the locks
		final List<Lock> locks = new ArrayList<>(storeIds.length);
		// The list order matches the id order, which is the order in which the locks are acquired.
		for (final int storeId : storeIds) {
			locks.add(this.storeLocking.getStoreLock(storeId));
		}

		return locks;
	}

	/**
	 * Locks the stores managed by the provided {@link Lock}s.
	 *
	 * @param storeLocks acquired locks
	 */
	protected void lockStores(final List<Lock> storeLocks) {
		QfsConcurrency.acquireLocks(storeLocks);
	}

	/**
	 * Unlocks the stores managed by the provided {@link Lock}s.
	 *
	 * @param storeLocks acquired locks
	 */
	protected void unlockStores(final List<Lock> storeLocks) {
		// Release the locks
		QfsConcurrency.releaseLocks(storeLocks);
	}

	/**
	 * Marks the provided stores IDs as writable or not.
	 *
	 * @param storesToSwitch ids of stores to modify writable status
	 * @param value <tt>true</tt> if stores are now writable
	 */
	protected void markStoresWritable(final int[] storesToSwitch, final boolean value) {
		for (int i = 0; i < storesToSwitch.length; i++) {
			final int storeToSwitch = storesToSwitch[i];
			this.writableStores[storeToSwitch].set(value);
		}
	}

	/**
	 * Marks the provided stores IDs as writable and returns the previous <code>writable</code> state.
	 *
	 * @param storesToSwitch ids of stores to modify writable status
	 * @param values for each store of {@code storesToSwitch}, <tt>true</tt> if the store is now writable
	 * @return array of previous values of {@link #writableStores} for each store id of {@code storesToSwitch}
	 */
	protected boolean[] markStoresWritable(final TIntList storesToSwitch, final boolean[] values) {
		final boolean[] previousState = new boolean[storesToSwitch.size()];
		// getAndSet returns the old flags in the same order as the ids. Passing them back restores
		// the state exactly, even for stores that were already non-writable.
		for (int i = 0; i < values.length; i++) {
			final int storeToSwitch = storesToSwitch.get(i);
			previousState[i] = this.writableStores[storeToSwitch].getAndSet(values[i]);
		}
		return previousState;
	}

	/**
	 * Prepares transaction commit, rollbacks the transaction in the case of an exception.
	 *
	 * @param transaction transaction resources used.
	 * @throws DatastoreTransactionException When the prepare commit operation fails.
	 */
	protected void doPrepareCommit(
			final DatastoreSchemaTransactionInformation transaction)
					throws DatastoreTransactionException {
		try {
			StopWatch.get().start(TIMER_COMMIT);

			StopWatch.get().start(TIMER_PREPARE_COMMIT);
			getSchemaTransactionManager().prepareCommitTransaction(transaction.getId(), transaction);
			StopWatch.get().stop(TIMER_PREPARE_COMMIT);

		} catch (final Throwable t) {
			// Build the exception to throw
			final DatastoreTransactionException exception = new DatastoreTransactionException(
					"An exception occurred during the preparation of the commit of the transaction: " + transaction,
					t);

			// Inform and try to revert the schema to a consistent state. It is necessary in the case of an initial
			// transaction, so as to avoid having the next transaction inappropriately reverting to it
			LOGGER.log(
					Level.WARNING,
					"Commit failed because of an exception. Transaction is being rolled back.");
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Exception causing the rollback", exception);
			}

			try {
				// The rollback is attempted before the timers are stopped. If the rollback itself
				// fails, that failure is only logged and does not replace the original exception.
				rollbackTransaction();
			} catch (final RuntimeException | DatastoreTransactionException re) {
				LOGGER.log(
						Level.SEVERE,
						"Automatic transaction rollback has failed. The schema may be in an"
								+ " inconsistent state.",
						re);
			}
			// Both timers were started in the try block, so both are stopped before rethrowing.
			StopWatch.get().stop(TIMER_PREPARE_COMMIT);
			StopWatch.get().stop(TIMER_COMMIT);
			throw exception;
		}
	}

	/**
	 * Performs transaction commit.
	 *
	 * @param transaction transaction resources used.
	 * @param newEpoch the epoch to be created
	 * @return a new {@link IDatastoreVersion version} corresponding to the stores and epoch in the transaction.
	 * @throws DatastoreTransactionException when the commit operation fails.
	 */
	protected IDatastoreVersion doCommit(
			final DatastoreSchemaTransactionInformation transaction,
			final IEpoch newEpoch)
					throws DatastoreTransactionException {
		try {
			// The caller holds the epoch lock, so the most recent version read right after this
			// call is the one created by this commit.
			getSchemaTransactionManager().commitTransaction(transaction.getId(), transaction, newEpoch);
			// Get the version corresponding to created epoch
			final DatastoreSchemaVersion schemaVersion = this.schema.getMostRecentVersion();
			return new DatastoreVersion(schemaVersion, this.schema.getVersionHistory());
		} catch (final Throwable t) {
			final DatastoreTransactionException exception = new DatastoreTransactionException(
					"An exception occurred during the commit of the transaction " + transaction,
					t);
			// Listeners are told of the rollback here, and the thread-local, context and locks are
			// released here as well.
			getSchemaTransactionManager().fireTransactionRolledBack(transaction.getLockedStores(), transaction.getId());
			getSchemaTransactionManager().endTransaction(transaction.id);
			this.schema.tearDownTransactionContext(transaction.getLockedStores());
			this.current.remove();
			unlockStores(getStoreLocks(transaction.getLockedStores()));
			StopWatch.get().stop("transaction");
			throw exception;
		} finally {
			StopWatch.get().stop(TIMER_COMMIT);
		}
	}

	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException {
		// Get the transaction
		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		// Maintenance operations use the same thread-local slot but are not transactions, so they
		// cannot be committed.
		if (transaction == null || transaction instanceof MaintenanceOperationInformation) {
			throw new NoTransactionException(
					"There is no transaction attached to the current thread: " + Thread.currentThread());
		}

		// Mark writable stores as not writable anymore
		markStoresWritable(transaction.getWritableStoreIds(), false);

		// Serialize epoch creation between concurrent commits
		final IDatastoreVersion newDatastoreVersion;
		// The clock starts before waiting for the epoch lock. The recorded time therefore includes
		// time queued behind other commits.
		final long commitStart = System.nanoTime();
		// The epoch lock is fair, so concurrent commits create their epochs in the order they
		// asked for it. Prepare, epoch creation and commit all run under it.
		this.epochLock.lock();
		try {
			// Prepare commit (necessary operations that precede transaction)
			doPrepareCommit(transaction);

			// Create an epoch
			final IEpoch newEpoch = this.schema.getEpochCreator()
					.createNewEpoch(transaction.getBranch(), transaction.isShadow());

			// Actually commit the transaction
			newDatastoreVersion = doCommit(transaction, newEpoch);

			// Do not send events for shadow epochs
			if (!newDatastoreVersion.getEpoch().isShadow()) {
				// Mark the version while the epoch lock is held so no other commit can change the branch head
				// before it is tracked.
				newDatastoreVersion.mark();
			}
		} finally {
			this.epochLock.unlock();
		}

		try {
			// Update the version and send the corresponding event
			IEpoch newEpoch = newDatastoreVersion.getEpoch();
			transaction.setEpoch(newEpoch);

			// This is measured before listeners are notified. The JMX transaction times cover lock
			// wait, prepare and commit, but not listener work.
			final long commitDuration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - commitStart);
			if (!transaction.isShadow()) {
				IHealthEventDispatcher.onEvent(new DatastoreTransactionCommitted(transaction, commitDuration));
			}

			// Record transaction
			this.transactionMonitor.record(commitDuration);

			// Final operations
			getSchemaTransactionManager().fireTransactionCommitted(transaction.lockedStoresIds, transaction.id, newEpoch);

			// Do not send events for shadow epochs
			if (!newDatastoreVersion.getEpoch().isShadow()) {
				// No more tracking is needed once the listeners have been notified.
				newDatastoreVersion.unmark();
			}
		} finally {
			// This runs even when listener notification fails. The store locks are released last,
			// so no other thread can lock these stores while the context is still being torn down.
			getSchemaTransactionManager().endTransaction(transaction.id);

			// Release the resources (must always be done for shadow or not)
			this.schema.tearDownTransactionContext(transaction.getLockedStores());
			this.current.remove();

			// Unlock the stores at the end, no matter what
			if (!transaction.isShadow()) {
				// A shadow transaction keeps its locks. The transaction started right after a
				// shadow revert therefore runs under the same locks, with no window in which
				// another thread could write.
				final List<Lock> locks = getStoreLocks(transaction.getLockedStores());
				unlockStores(locks);
			}

			StopWatch.get().stop("transaction");
		}
		return transaction;
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException {
		// Get the transaction
		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		if (transaction == null) {
			throw new NoTransactionException(
					"There is no transaction attached to the current thread: " + Thread.currentThread());
		}
		try {
			// Execute complete rollback algorithm
			final IDatastoreSchemaTransactionManager schema = getSchemaTransactionManager();

			// Mark writable stores as not writable anymore
			markStoresWritable(transaction.getWritableStoreIds(), false);

			// Stores are made read-only before the underlying rollback, so no further writes reach
			// them. The locks are released only at the end, after the context teardown.
			schema.rollbackTransaction(transaction.getId());
			schema.fireTransactionRolledBack(transaction.getLockedStores(), transaction.getId());

			// Tear down context
			this.schema.tearDownTransactionContext(transaction.lockedStoresIds);

			getSchemaTransactionManager().endTransaction(transaction.id);

			// Release the resources
			this.current.remove();

			// Unlock the stores
			final List<Lock> locks = getStoreLocks(transaction.getLockedStores());
			unlockStores(locks);
			return transaction.getId();
		} finally { // Do this whatever the operation state
			// This runs even when the rollback fails, so the elapsed time is always logged and the
			// transaction timer always stopped.
			final long transactionCreationTime = transaction.getCreationTime();
			LOGGER.log(
					Level.INFO,
					"Transaction rolled back after " + (System.currentTimeMillis() - transactionCreationTime) + " ms");
			StopWatch.get().stop("transaction");
		}
	}

	@Override
	public void addAll(final int storeId, final Collection<Object[]> tuples) throws NoTransactionException {
		int numTuples;
		if (tuples == null || (numTuples = tuples.size()) == 0) {
			return;
		}
		// With the default size, 1024 tuples go into one block sequentially, while 1025 go through
		// the parallel split. The threshold and chunk size both come from the static split size,
		// read at each call.
		if (numTuples <= TUPLES_TRANSFORMATION_SPLIT_SIZE) {
			// Small number of tuples => sequential work
			final IStoreFormat storeFormat = this.schema.getStore(storeId).getMetadata().getStoreFormat();
			// Let's create a block with a capacity equal to the size of the collection
			final IRecordFormat recordFormat = storeFormat.getRecordFormat();
			final IWritableRecordBlock<? extends IRecordReader> block = new AppendOnlyByteRecordBlock(
					tuples.size(),
					recordFormat);
			transformToFullRecords(storeId, recordFormat, tuples, block, 0);
			addRecords(storeId, block);
		} else {
			// Large number of tuples => parallel work
			final List<Object[]> tuplesList = tuples instanceof List ? (List<Object[]>) tuples
					: new ArrayList<>(tuples);
			// Extract the tuple blocks in parallel
			final Collection<IRecordBlock<? extends IRecordReader>> blocks =
					TransformTupleAction.transformTuples(
							this,
							tuplesList,
							false,
							storeId,
							// If we're in a fork join pool then run the action in current thread
							// so the pool can balance the computation itself
							// Otherwise, just run in the common pool
							ForkJoinTask.inForkJoinPool() ? null : QFSPools.commonPool(),
							TUPLES_TRANSFORMATION_SPLIT_SIZE);

			// Add the blocks one by one
			for (final IRecordBlock<? extends IRecordReader> block : blocks) {
				// Blocks come ordered by their first tuple index, so records reach the store in
				// input order.
				addRecords(storeId, block);
			}
		}
	}

	/**
	 * Copies records from an array.
	 *
	 * @param storeFormat Related storeFormat
	 * @param onlyKeyFields Only copy key fields
	 * @param tuples The collection of tuples
	 * @param recordBlock The block in which to write
	 * @param startIdx The index at which one can start writing safely
	 */
	protected void transformToRecords(
			final IStoreFormat storeFormat,
			final boolean onlyKeyFields,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {
		if (tuples != null && !tuples.isEmpty()) {
			final int storeId = this.schema.getMetadata().getStoreId(storeFormat.getStoreName());
			if (onlyKeyFields) {
				transformToKeyRecords(storeId, storeFormat.getKeyFields(), tuples, recordBlock, startIdx);
			} else {
				transformToFullRecords(storeId, storeFormat.getRecordFormat(), tuples, recordBlock, startIdx);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void transformToFullRecords(
			final int storeId,
			final IRecordFormat recordFormat,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {
		// Build the records field by field to benefit from locality of reference on dictionaries
		final IDatastoreSchemaQueryMetadata queryMetadata = this.schema.getQueryMetadata();
		final int fieldCount = recordFormat.getFieldCount();
		int c = -1;
		Object[] currentTuple = null;
		try {
			// Records are built field-major: each pass writes one field of every record. A record
			// is started on the first pass and completed on the last. With zero fields, no record
			// is started.
			for (c = 0; c < fieldCount; c++) {
				// Get eventual dictionary
				final IWritableDictionary<Object> dic = SchemaHelper.getWritableDictionary(queryMetadata, storeId, c);
				final Object defaultValueForField = recordFormat.getDefault(c);
				int recordIdx = startIdx;
				for (final Object[] tuple : tuples) {
					// Check the tuple integrity
					currentTuple = tuple;
					// The length is checked on every pass, so a short tuple fails on the first
					// pass before any later field is read.
					if (fieldCount != tuple.length) {
						throw new IllegalStateException(
								"Expected tuple length is " + fieldCount + " but received a tuple of length "
										+ tuple.length + ": " + Arrays.toString(tuple));
					}
					if (c == 0) {
						// The record is starting. This event must be sent before any field is added
						recordBlock.writeStarted(recordIdx);
					}
					// Write the value in the record
					if (recordFormat.useDefault(c, tuple[c])) {
						// The record format decides when a value is replaced by the field default.
						// Otherwise, dictionarized fields store the int position from the
						// dictionary and other fields store the raw value.
						recordBlock.write(recordIdx, c, defaultValueForField);
					} else if (dic == null) {
						recordBlock.write(recordIdx, c, tuple[c]);
					} else {
						recordBlock.writeInt(recordIdx, c, dic.map(tuple[c]));
					}
					if (c == fieldCount - 1) {
						// The record is complete
						recordBlock.writeComplete(recordIdx);
					}
					recordIdx++;
				}
			}
		} catch (final ClassCastException e) {
			// c is -1 only when the failure happened before the first field pass. There is then no
			// tuple or field to report.
			if (currentTuple == null || c < 0) {
				throw new IxdaRoRuntimeException(e);
			}
			final IWritableDictionary<?> dic = SchemaHelper.getWritableDictionary(queryMetadata, storeId, c);
			final ClassCastException e2;
			if (dic == null) {
				e2 = new ClassCastException(
						"The value " + currentTuple[c] + " of type " + e.getMessage() + ". "
								+ getExceptionLocation(storeId, c, currentTuple));
			} else {
				e2 = new ClassCastException(
						"Incorrect type " + currentTuple[c].getClass().getSimpleName() + " for tuple with value "
								+ currentTuple[c] + " for lookup in dictionary of type " + dic.getClass().getSimpleName()
								+ ". " + getExceptionLocation(storeId, c, currentTuple));
			}
			e2.addSuppressed(e);
			throw e2;
		} catch (final Exception e) {
			LOGGER.log(Level.WARNING, "Error contributing to field " + recordFormat.getFieldName(c), e);
			throw e;
		}
	}

	protected String getExceptionLocation(final int storeId, final int fieldId, final Object[] tuple) {
		final IDatastoreSchemaMetadata metadata = this.schema.getMetadata();
		return "Exception in store: " + metadata.getStoreMetadata(storeId).getName() + ", field: "
				+ metadata.getStoreMetadata(storeId).getStoreFormat().getRecordFormat().getFieldName(fieldId)
				+ ", for tuple: " + Arrays.toString(tuple) + ".";
	}

	protected void transformToKeyRecords(
			final int storeId,
			final int[] keyFields,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {
		// Build the records field by field to benefit from locality of reference
		// on dictionaries
		final IDatastoreSchemaQueryMetadata queryMetadata = this.schema.getQueryMetadata();
		final int fieldCount = keyFields.length;
		int c = -1;
		Object[] currentTuple = null;
		try {
			// Tuples hold only key values, in key-field order: tuple[c] is written into field
			// keyFields[c].
			for (c = 0; c < fieldCount; c++) {
				final int fieldId = keyFields[c];
				// Get eventual dictionary
				final IWritableDictionary<Object> dic = SchemaHelper.getWritableDictionary(queryMetadata, storeId, fieldId);
				final Object defaultValueForField = recordBlock.getRecordFormat().getDefault(fieldId);
				int recordIdx = startIdx;
				for (final Object[] tuple : tuples) {
					// Check the tuple integrity
					currentTuple = tuple;
					if (fieldCount != tuple.length) {
						throw new IllegalStateException(
								"Expected tuple length is " + fieldCount + " but received a tuple of length "
										+ tuple.length + ": " + Arrays.toString(tuple));
					}
					if (c == 0) {
						// The record is starting. This event must be sent before any field is added
						recordBlock.writeStarted(recordIdx);
					}
					// Write the field value in the record
					if (tuple[c] == null) {
						recordBlock.write(recordIdx, fieldId, defaultValueForField);
					} else {
						// A null key gets the default value. Any other key value must go through a
						// dictionary.
						assert dic != null;
						recordBlock.writeInt(recordIdx, fieldId, dic.map(tuple[c]));
					}
					if (c == fieldCount - 1) {
						// The record is complete
						recordBlock.writeComplete(recordIdx);
					}
					recordIdx++;
				}
			}
		} catch (final ClassCastException e) {
			if (currentTuple == null) {
				throw new IxdaRoRuntimeException(e);
			}
			final int fieldId = keyFields[c];
			final IWritableDictionary<?> dic = SchemaHelper.getWritableDictionary(queryMetadata, storeId, fieldId);
			throw new ClassCastException(
					"Incorrect type " + currentTuple[c].getClass().getSimpleName() + " for tuple with value "
							+ currentTuple[c] + " for lookup in dictionary of type " + dic.getClass().getSimpleName() + ". "
							+ getExceptionLocation(storeId, fieldId, currentTuple));
		}
	}

	/**
	 * Checks if the provided store can be modified.
	 *
	 * @param storeId Store identifier
	 * @throws NoTransactionException if the store is not writable in the current transaction.
	 */
	protected void checkWritable(final int storeId) throws NoTransactionException {
		// This also fails for stores switched off while an update-where procedure reads them.
		if (!this.writableStores[storeId].get()) {
			throw new NoTransactionException(
					"The store " + this.schema.getStore(storeId).getMetadata().getName()
							+ " cannot be modified. Transaction should have been started on this store. Writable stores are: "
							+ getWritableStores()
							+ ".");
		}
	}

	/**
	 * Returns the writable stores of the graph.
	 *
	 * @return Collection of names this transaction manager can write.
	 */
	protected Collection<String> getWritableStores() {
		final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph = this.schema.getStoreGraph();
		final Collection<String> writables = new ArrayList<>(graph.size());
		for (int i = 0; i < graph.size(); i++) {
			if (this.writableStores[i].get()) {
				writables.add(this.schema.getStore(i).getMetadata().getName());
			}// else ignore
		}
		return writables;
	}

	@Override
	public void addRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException {
		checkWritable(storeId);

		this.addTimer.start();
		try {
			// Any failure in the underlying add is rethrown as a runtime exception that names the
			// store.
			getSchemaTransactionManager().addRecords(storeId, records, true);
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("An exception occurred while adding records to store "
					+ this.schema.getStore(storeId).getMetadata().getName(), e);
		}
		this.addTimer.stop();
		// Counts the records handed in, whatever the store did with them.
		this.addedRecordsMonitor.record(records.size());
	}

	@Override
	public void removeAll(final int storeId, final Collection<Object[]> keys)
			throws NoTransactionException, DatastoreTransactionException {
		int numKeys;
		if (keys == null || (numKeys = keys.size()) == 0) {
			// Nothing to do
			return;
		}
		// Stores without key fields are refused before any tuple is converted.
		checkCanRemoveRecordsFromStore(storeId);

		if (numKeys <= TUPLES_TRANSFORMATION_SPLIT_SIZE) {
			// Small number of tuples => sequential work
			final IStoreFormat storeFormat = this.schema.getMetadata().getStoreMetadata(storeId).getStoreFormat();
			// Let's create a block with a capacity equal to the size of the collection
			final IWritableRecordBlock<? extends IRecordReader> block = new AppendOnlyByteRecordBlock(
					keys.size(),
					storeFormat.getRecordFormat());
			// Only key fields are written, since removal works by key.
			transformToKeyRecords(storeId, storeFormat.getKeyFields(), keys, block, 0);
			removeRecords(storeId, block);
		} else {
			// Large number of tuples => parallel work
			final List<Object[]> tuplesList = keys instanceof List ? (List<Object[]>) keys : new ArrayList<>(keys);
			// Extract the tuple blocks in parallel
			final Collection<IRecordBlock<? extends IRecordReader>> blocks =
					TransformTupleAction.transformTuples(
							this,
							tuplesList,
							true,
							storeId,
							// If we're in a fork join pool then run the action in current thread
							// so the pool can balance the computation itself
							// Otherwise, just run in the common pool
							ForkJoinTask.inForkJoinPool() ? null : QFSPools.commonPool(),
							TUPLES_TRANSFORMATION_SPLIT_SIZE);

			// Remove the blocks one by one
			for (final IRecordBlock<? extends IRecordReader> block : blocks) {
				// Blocks are removed in input order, like additions.
				removeRecords(storeId, block);
			}
		}
	}

	/**
	 * Checks that a keys-based deletion can be performed on the store.
	 *
	 * @param storeId Store identifier
	 * @throws UnsupportedOperationException if the store has no key
	 */
	protected void checkCanRemoveRecordsFromStore(final int storeId) throws UnsupportedOperationException {
		final IStoreFormat storeFormat = this.schema.getMetadata().getStoreMetadata(storeId).getStoreFormat();
		if (storeFormat.getKeyFields().length == 0) {
			throw new UnsupportedOperationException("Deletions by key are not supported in the store "
					+ storeFormat.getStoreName() + " because it has no key. Please use removewhere() instead.");
		}
	}

	@Override
	public void removeWhere(final String storeName, final ICondition condition)
			throws NoTransactionException, DatastoreTransactionException {
		// Validate the query
		checkValidity(storeName, condition);

		// Validation and the writability checks all run before anything is deleted. A drop is
		// tried first, and a delete-where query is the fallback.
		final IMultiVersionStore store = this.schema.getStore(storeName);
		checkWritable(store.getMetadata().getId());

		// Check that the stores referenced in fields of the condition are not being modified
		checkConditionStores(storeName, condition);

		// Try to execute as a partition drop
		if (!tryExecuteAsDropPartitions(store, condition)) {
			// Not possible, build a query and invoke underlying manager
			this.schemaTransactionManager.deleteWhere(store.getMetadata().getId(), getQuery(storeName, condition));
		}
	}

	/**
	 *
	 * @param schema A multiversion schema
	 * @param baseStoreId The base store of the where, update where, etc.
	 * @param selectedFields The fields selected for the operation.
	 * @return The ids of the stores involved by the selected fields, starting from the base store.
	 */
	public static TIntCollection extractStoresIdsFromFields(
			final IMultiVersionDatastoreSchema schema,
			final int baseStoreId,
			final Collection<FieldPath> selectedFields) {
		// Being a set, a store reached by several fields appears only once. The base store is
		// always included.
		final TIntCollection storeIds = new QIntSet(-1);
		storeIds.add(baseStoreId);
		final IDatastoreSchemaMetadata metadata = schema.getMetadata();
		final IStoreMetadata baseStoreMetadata = metadata.getStoreMetadata(baseStoreId);
		for (final FieldPath selectedField : selectedFields) {
			storeIds.add(
					SchemaHelper
							.getStoreMetadata(metadata, new ReachableField(baseStoreMetadata.getName(), selectedField))
							.getId());
		}
		return storeIds;
	}

	@Override
	public void updateWhere(
			final ISelection selection,
			final ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure) {

		final String selectedBaseStoreName = selection.getBaseStore();
		checkValidity(selectedBaseStoreName, condition);

		final int baseStoreId = this.schema.getStore(selectedBaseStoreName).getMetadata().getId();
		checkWritable(baseStoreId);

		final Set<FieldPath> fieldsToBeFlushed = Stream
				.concat(
						selection.getFields().stream().map(AliasedField::getFieldPath),
						condition.getFieldPaths().stream())
				.collect(Collectors.toSet());
		// Covers the base store and every store navigated by a selected field or a condition
		// field.
		final TIntList dependantStoresIds = new TIntArrayList(
				extractStoresIdsFromFields(this.schema, baseStoreId, fieldsToBeFlushed));
		final ICompiledQuery cQuery = getQuery(selectedBaseStoreName, selection.getFields(), condition);
		// Make the stores read by the procedure non-writable while it runs
		final boolean[] oldState = markStoresWritable(dependantStoresIds, new boolean[dependantStoresIds.size()]);
		try {
			this.schemaTransactionManager.updateWhere(baseStoreId, cQuery, updateWhereProcedure, dependantStoresIds.toArray());
		} finally {
			markStoresWritable(dependantStoresIds, oldState);
		}
	}

	/**
	 * Gets a query with the provided selected fields and condition.
	 *
	 * @param store Base store
	 * @param fields Selected fields
	 * @param condition Query condition
	 * @return Compiled query
	 */
	private ICompiledQuery getQuery(
			final String store,
			final List<AliasedField> fields,
			final ICondition condition) {
		return DatastoreQueryHelper.getQuery(this.schema, store, condition, fields);
	}

	/**
	 * Gets a query that selects all fields.
	 *
	 * @param storeName Base store
	 * @param condition Query condition
	 * @return Compiled query
	 */
	private ICompiledQuery getQuery(final String storeName, final ICondition condition)
	{
		// Every field of the store is selected, so the delete works on full records.
		final List<AliasedField> fields = this.schema.getStore(storeName).getMetadata().getFieldNames().stream()
				.map(AliasedField::fromFieldName)
				.collect(Collectors.toList());
		return getQuery(storeName, fields, condition);
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure)
					throws DatastoreTransactionException {
		this.schemaTransactionManager.registerCommitTimeUpdateWhereTrigger(
				triggerName,
				priority,
				selection,
				condition,
				updateWhereProcedure);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition baseStoreCondition,
			final IUpdateWhereProcedure updateWhereProcedure)
					throws DatastoreTransactionException {
		this.schemaTransactionManager.registerInsertionTimeUpdateWhereTrigger(
				triggerName,
				priority,
				selection,
				baseStoreCondition,
				updateWhereProcedure);
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(final String storeName, final String triggerName)
			throws DatastoreTransactionException {
		unregisterUpdateWhereTrigger(storeName, triggerName, true);
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(final String storeName, final String triggerName)
			throws DatastoreTransactionException {
		unregisterUpdateWhereTrigger(storeName, triggerName, false);
	}

	/**
	 * Common code for continuous trigger un-registration.
	 *
	 * @param storeName Store owning the trigger
	 * @param triggerName Trigger's name
	 * @param insertionTimeTrigger Whether the trigger is an insertion time update where trigger
	 * @throws DatastoreTransactionException when the trigger cannot be unregistered
	 */
	protected void unregisterUpdateWhereTrigger(
			final String storeName,
			final String triggerName,
			final boolean insertionTimeTrigger)
					throws DatastoreTransactionException {
		final int storeId = this.schema.getStore(storeName).getMetadata().getId();
		this.schemaTransactionManager.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(final IDatastoreVersion targetVersion)
			throws DatastoreTransactionException {
		return revertToVersion(targetVersion.getSchema(), true, true);
	}

	/**
	 * Updates the datastore to correspond to the given version of the schema.
	 *
	 * @param targetVersion the version to reach
	 * @param start whether the transaction should be started
	 * @param commit whether the transaction should be committed
	 * @return the information of the committed transaction, or {@code null} when not committed
	 * @throws DatastoreTransactionException when the transaction cannot be started or committed
	 */
	protected IDatastoreSchemaTransactionInformation revertToVersion(
			final IDatastoreSchemaVersion targetVersion,
			final boolean start,
			final boolean commit) throws DatastoreTransactionException {

		// With start false, the transaction already attached to this thread is reused. With start
		// true, a new transaction locks every store.
		final long transactionId = start ? startTransaction(true) : this.current.get().getId();
		try {
			this.schemaTransactionManager.revertToVersion(targetVersion);
		} catch (final RuntimeException e) {
			rollbackTransaction();
			throw e;
		}

		// Without commit, the transaction stays open on this thread for further operations.
		if (commit) {
			// Create a new revision
			return commitTransaction();
		} else {
			// Keep the current revision for further operations
			return null;
		}
	}

	/**
	 * Checks the validity of this condition for the provided store: the fields of this condition do reference existing fields of this store and their types match the current schema.
	 *
	 * @param storeName Store name
	 * @param condition Condition to check
	 * @throws InvalidQueryException when some fields of the condition do not match the current schema
	 */
	protected void checkValidity(final String storeName, final ICondition condition) throws InvalidQueryException {
		final IDatastoreSchemaMetadata metaData = this.schema.getMetadata();
		final QueryValidator validator = new QueryValidator(metaData);
		final InvalidQueryExceptionBuilder exceptionBuilder = new InvalidQueryExceptionBuilder(storeName, metaData);

		// All errors are collected first, then thrown together as one exception.
		validator.validateCondition(storeName, exceptionBuilder, condition);

		if (exceptionBuilder.containsErrors()) {
			throw exceptionBuilder.buildException();
		}
	}

	@Override
	public IQueryRunner getQueryRunner() {
		return new DatastoreTransactionQueryRunner(this.schema, getDatastoreQueryRunner());
	}

	@Override
	public ITransactionQueryRunner getDatastoreQueryRunner() {
		// The runner is given this manager's writable-store flags.
		return new com.selsaren.store.query.impl.DatastoreTransactionQueryRunner(
				this.getSchemaTransactionManager().getDatastoreSchema(),
				this.writableStores);
	}

	/**
	 * Tries to execute the provided remove condition as a drop partitions operation.
	 *
	 * @param store Store from which to remove records
	 * @param removeWhereCondition Condition to apply for removal
	 * @return {@code true} when the condition could be interpreted as a drop operation, {@code false} otherwise
	 * @throws DatastoreTransactionException when the transaction manager cannot drop partitions
	 * @see TransactionManager#computeDropCondition(IMultiVersionStore, ICondition, IIntIntMultiMap)
	 * @see #dropPartitions(int, int[], TIntList[], int[], int)
	 */
	protected boolean tryExecuteAsDropPartitions(final IMultiVersionStore store, final ICondition removeWhereCondition)
			throws DatastoreTransactionException {
		// Rewrite the condition in a more compact form
		final ICondition rewrittenCondition = ConditionUtils.reWrite(removeWhereCondition);

		// A condition that rewrites to TRUE removes everything, done as a drop with an empty value
		// map.
		if (BaseConditions.isTrueCondition(rewrittenCondition)) {
			// Drop all
			this.schemaTransactionManager.dropPartitions(store.getMetadata().getId(), QIntIntHashMap.EMPTY_MAP);
			return true;
		}

		final IIntIntMultiMap<TIntList> valuesByField = new IntIntArrayListMultiMap(-1);

		// Only conjunctions of EQ and IN conditions on the store's own fields become partition
		// drops, and only when their values are known to the dictionaries and accepted by the
		// partitioning. Anything else falls back to a delete-where query.
		if (computeDropCondition(store, rewrittenCondition, valuesByField)) {
			// Analyze the condition and try to drop a partition
			final int[] fields = valuesByField.keys();

			// Transform values
			final TIntList[] values = valuesByField.values(new TIntList[0]);

			dropPartitions(store.getMetadata().getId(), fields, values, new int[fields.length], 0);
			return true;
		}
		return false;
	}

	/**
	 * Execute the removal operation recursively, for each partition and for all possible values of the involved partitioned fields.
	 *
	 * @param storeId Store to update
	 * @param fields IDs of the field that can be removed form the store
	 * @param valueSets Acceptable values for each field of {@code fields}
	 * @param currentValue Temp map of values tested
	 * @param pos Current position in the recursion
	 * @throws DatastoreTransactionException when the transaction manager cannot drop partitions
	 * @see TransactionManager#computeDropCondition(IMultiVersionStore, ICondition, IIntIntMultiMap)
	 * @see #tryExecuteAsDropPartitions(IMultiVersionStore, ICondition)
	 */
	protected void dropPartitions(
			final int storeId,
			final int[] fields,
			final TIntList[] valueSets,
			final int[] currentValue,
			final int pos) throws DatastoreTransactionException {
		// The recursion walks the cartesian product of the value sets, one partition drop per
		// combination. For example, field a IN {x, y} AND field b = z gives two drops: (a=x, b=z)
		// and (a=y, b=z).
		if (pos == fields.length) {
			// Break the recursion, all possible values have been tested
			this.schemaTransactionManager.dropPartitions(storeId, new QIntIntHashMap(fields, currentValue));
		} else {
			// currentValue is shared across the recursion. Position pos is overwritten for each
			// value before descending.
			valueSets[pos].forEach(value -> {
				currentValue[pos] = value;
				try {
					// The checked exception cannot leave the lambda, so it is wrapped. Callers see
					// an IxdaRoRuntimeException instead of a DatastoreTransactionException.
					dropPartitions(storeId, fields, valueSets, currentValue, pos + 1);
				} catch (final DatastoreTransactionException e) {
					// Forward the checked exception out of the lambda using a runtime exception
					throw new IxdaRoRuntimeException(e);
				}
				// Returning true tells Trove's forEach to go on with the next value.
				return true;
			});
		}

	}

	/**
	 * Computes the drop conditions set on partitioned fields.
	 *
	 * @param store Base store
	 * @param removeWhereCondition Remove where query condition
	 * @param valuesByField Outputs for the <em>IN</em> sets of values for partitioned fields
	 * @return {@code true} when a partition can be dropped, {@code false} otherwise
	 * @see TransactionManager#collectDropCondition(IDictionaryProvider, IStoreMetadata, ICondition, IIntIntMultiMap)
	 */
	protected boolean computeDropCondition(
			final IMultiVersionStore store,
			final ICondition removeWhereCondition,
			final IIntIntMultiMap<TIntList> valuesByField) {

		final IStoreMetadata storeMetadata = store.getMetadata();
		final IDictionaryProvider dictionaries = this.schema.getDictionaries().getStoreDictionaries(storeMetadata.getName());
		final IPartitioning partitioning = storeMetadata.getPartitioning();

		if (collectDropCondition(dictionaries, storeMetadata, removeWhereCondition, valuesByField)) {
			// The condition is purely made up of ANDs, EQs and INs, continue the process
			// Try to drop a partition for this store
			return partitioning.canDropPartition(valuesByField);
		}
		return false;
	}

	/**
	 * Collects the drop conditions set on partitioned fields.
	 *
	 * @param dictionaries Dictionaries of the base store
	 * @param storeMetadata Base store metadata
	 * @param removeWhereCondition Condition to apply for removal
	 * @param valuesByField Outputs for the <em>IN</em> sets of values for partitioned fields
	 * @return {@code true} when the condition has been reduced into valid conditions (composed of <em>ANDs</em>, <em>EQs</em> and <em>INs</em>), {@code false} otherwise
	 * @see TransactionManager#computeDropCondition(IMultiVersionStore, ICondition, IIntIntMultiMap)
	 * @see TransactionManager#getDictionarizedValues(int, IDictionaryProvider, java.util.Set)
	 */
	protected boolean collectDropCondition(
			final IDictionaryProvider dictionaries,
			final IStoreMetadata storeMetadata,
			final ICondition removeWhereCondition,
			final IIntIntMultiMap<TIntList> valuesByField) {
		// Any condition that is not a constant condition stops the drop attempt, and the caller
		// falls back to delete-where.
		if (!(removeWhereCondition instanceof IConstantCondition)) {
			// Do not try to explore other condition types
			return false;
		}

		final IConstantCondition ccd = (IConstantCondition) removeWhereCondition;
		final Object operand = ccd.getOperand();

		final int fid;

		switch (ccd.getImplementationCode()) {
		case AND:
			// A single child that cannot be expressed as a drop makes the whole conjunction
			// unusable.
			for (final ICondition child : ccd.getSubConditions()) {
				if (!collectDropCondition(dictionaries, storeMetadata, child, valuesByField)) {
					// One child cannot be used to drop a partition, abort
					return false;
				}
			}
			return true;
		case EQ:
			fid = storeMetadata.getFieldIndex(ccd.getFieldPaths().get(0).getField());
			// -1 means the field is not a field of the base store. A field constrained twice is
			// not merged. Either case gives up on dropping.
			if (fid == -1 || valuesByField.containsKey(fid)) {
				return false;
			}

			// Fill the map of values by dropped fields id
			final TIntList dictionarizedValues = getDictionarizedValues(fid, dictionaries, Collections.singleton(operand));
			// If none of the operands is in the dictionary, no drop is done here. The general
			// delete-where path handles the condition instead.
			if (dictionarizedValues.isEmpty()) {
				return false;
			}
			valuesByField.put(fid, dictionarizedValues);
			return true;
		case IN:
			fid = storeMetadata.getFieldIndex(ccd.getFieldPaths().get(0).getField());
			if (fid == -1 || valuesByField.containsKey(fid)) {
				return false;
			}

			// Fill the map of values by dropped fields id
			final TIntList dictionarizedValues2 = getDictionarizedValues(fid, dictionaries, QfsCollections.castToSet(operand));
			if (dictionarizedValues2.isEmpty()) {
				return false;
			}
			valuesByField.put(fid, dictionarizedValues2);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the reverse lookup values for a field in a store.
	 *
	 * @param fid Field id
	 * @param dictionaries Store's dictionary provider
	 * @param values Operands to query
	 * @return Reverse dictionary lookup values for these operands
	 * @see TransactionManager#collectDropCondition(IDictionaryProvider, IStoreMetadata, ICondition, IIntIntMultiMap)
	 */
	protected TIntList getDictionarizedValues(
			final int fid,
			final IDictionaryProvider dictionaries,
			final Set<Object> values) {
		final TIntArrayList dictionarizedValues = new TIntArrayList();
		@SuppressWarnings("unchecked")
		final IDictionary<Object> dic = (IDictionary<Object>) dictionaries.getDictionary(fid);
		if (dic == null) {
			// A null dictionary means that no valid value can be expected for this field, and thus cause an empty set of IDs
			return dictionarizedValues;
		}
		for (final Object value : values) {
			final int pos = dic.getPosition(value);
			// A negative position means the value was never dictionarized, so it is left out. For
			// example, IN {x, y} with only x known yields one position.
			if (pos >= 0) {
				dictionarizedValues.add(pos);
			}
		}

		return dictionarizedValues;
	}

	/**
	 * Return the dictionarized value for each of the given fields.
	 * If an input field is not partitioned by value, an exception is thrown. If an input value is not present in the respective dictionary, {@code null} is returned.
	 *
	 * @param schema An multi version schema.
	 * @param storeName A store name.
	 * @param valuesByField The values per field, for the schema partitioning.
	 * @return The dictionarized value map.
	 */
	@SuppressWarnings("unchecked")
	public static TIntIntMap getDictionizedValueMap(
			final IMultiVersionDatastoreSchema schema,
			final String storeName,
			final Collection<? extends Map.Entry<String, Object>> valuesByField) {

		final IMultiVersionStore baseStore = schema.getStore(storeName);
		if (baseStore == null) {
			throw new IllegalArgumentException("Could not find store " + storeName);
		}
		final IDictionaryProvider dictionaries = schema.getDictionaries().getStoreDictionaries(storeName);
		final IPartitioning partitioning = baseStore.getMetadata().getPartitioning();
		final int[] fieldIndexes = new int[valuesByField.size()];
		final TIntIntMap dictionizedMap = new QIntIntHashMap();
		int i = 0;
		for (final Map.Entry<String, Object> e : valuesByField) {
			fieldIndexes[i] = baseStore.getMetadata().getStoreFormat().getRecordFormat().getFieldIndex(e.getKey());
			// Every given field must be partitioned by value, or the call fails.
			if (!partitioning.isPartitionedByValue(fieldIndexes[i])) {
				throw new IllegalArgumentException("The field " + e.getKey() + " is not a partitioned by value.");
			}
			final IDictionary<Object> dic = (IDictionary<Object>) dictionaries.getDictionary(fieldIndexes[i]);
			final int dictionizedValue = dic.getPosition(e.getValue());
			// A single unknown value makes the whole result null rather than a partial map.
			if (dictionizedValue < 0) {
				return null; // the dictionary does not contain the requested value
			} else {
				dictionizedMap.put(fieldIndexes[i], dictionizedValue);
			}
			i++;
		}
		return dictionizedMap;
	}

	/**
	 * Verifies that the stores navigated from the base store by the condition are not currently writable in the transaction.
	 *
	 * @param baseStoreName Base store name
	 * @param condition Query condition to check
	 * @throws DatastoreTransactionException If one store referenced in the condition is modified in this transaction
	 */
	protected void checkConditionStores(final String baseStoreName, final ICondition condition)
			throws DatastoreTransactionException {
		final List<FieldPath> fields = condition.getFieldPaths();

		for (final FieldPath field : fields) {
			final IStoreMetadata[] stores =
					SchemaHelper.getStoresInFieldPath(getMetadata(), new ReachableField(baseStoreName, field));

			// Skip base store
			for (int i = 1; i < stores.length; i++) {
				final IStoreMetadata storeInPath = stores[i];
				// Stores from index 1 on are navigated by the condition. Reading through a store
				// while it is being written in the same transaction is refused.
				if (this.writableStores[storeInPath.getId()].get()) {
					// In the scope of a transaction, one cannot modify a store and make queries that navigate by it
					// concurrently
					throw new DatastoreTransactionException(
							"Condition " + condition + " reads in store, or through store "
									+ storeInPath.getName()
									+ ", which can also be written in this transaction: "
									+ "concurrency within a transaction will cause an undefined behavior and is thus forbidden.");
				}
			}
		}
	}

	@Override
	public void removeRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException {
		checkWritable(storeId);
		this.removeTimer.start();
		for (final IRecordReader record : records) {
			// Records are removed one at a time by key. The monitor counts the records given, and
			// removeWhere never adds to it.
			getSchemaTransactionManager().removeRecord(storeId, record);
		}
		this.removeTimer.stop();
		this.removedRecordsMonitor.record(records.size());
	}

	@Override
	public void stop() throws DatastoreTransactionException {
		if (this.stopped) {
			return;
		}
		// Only a transaction attached to the calling thread is rolled back. Transactions held by
		// other threads are left running.
		try {
			rollbackTransaction();
		} catch (final NoTransactionException e) {
			// Nothing to rollback.
		}
		// Set after the rollback, so later calls to startTransaction throw IllegalStateException
		// and a second stop() returns at once.
		this.stopped = true;
	}

	private class MaintenanceOperationInformation extends DatastoreSchemaTransactionInformation {

		public MaintenanceOperationInformation() {
			// A marker with id -1 and no stores. Only its type matters to the checks that read the
			// thread-local.
			super(null, -1L, null, false, new int[0], new int[0], new int[0], TransactionStatisticsOption.NONE);
		}

	}

	@JmxAttribute(desc = "The time that took the last transaction (in ms)")
	public Long getLatestTransactionTime() {
		return (Long) this.transactionMonitor.getIndicator("LATEST");
	}

	@JmxAttribute(desc = "The average time of the transactions (in ms)")
	public Double getAvgTransactionTime() {
		return (Double) this.transactionMonitor.getIndicator("AVG");
	}

	@JmxAttribute(desc = "The number of transactions")
	public Long getNumberTransactions() {
		return (Long) this.transactionMonitor.getIndicator("COUNT");
	}

	@JmxAttribute(desc = "The total added or updated records")
	public Long getAddedOrUpdatedRecords() {
		return (Long) this.addedRecordsMonitor.getIndicator("TOTAL");
	}

	@JmxAttribute(desc = "The total removed records (not taking into account the remove where)")
	public Long getRemovedRecords() {
		return (Long) this.removedRecordsMonitor.getIndicator("TOTAL");
	}

	@JmxOperation(desc = "The overall add speed (records per second)", params = {})
	public Double addSpeed() {
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = getAddedOrUpdatedRecords();
		if (totalTransactionTime != null && records != null) {
			// Records divided by total commit time in milliseconds, scaled to seconds. For
			// example, 50,000 records over 2,000 ms gives 25,000 per second.
			return records.doubleValue() / totalTransactionTime.longValue() * 1000L;
		}
		return null;
	}

	@JmxOperation(desc = "The overall remove speed (records per second)", params = {})
	public Double removalSpeed() {
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = getRemovedRecords();
		if (totalTransactionTime != null && records != null) {
			// Same scaling as addSpeed, over removed records.
			return records.doubleValue() / totalTransactionTime.longValue() * 1000L;
		}
		return null;
	}

	public static class TransformTupleAction extends BoundedAction {

		protected final TransactionManager transactionManager;
		protected final List<Object[]> tuples;
		protected final boolean forRemoval;
		protected final int storeId;
		protected final SortedMap<Integer, IRecordBlock<? extends IRecordReader>> blocksToInsert;

		public TransformTupleAction(
				final TransactionManager transactionManager,
				final List<Object[]> tuples,
				final boolean forRemoval,
				final int storeId,
				final int batchSize) {
			super(tuples.size(), batchSize);
			this.transactionManager = transactionManager;
			this.tuples = tuples;
			this.forRemoval = forRemoval;
			this.storeId = storeId;
			this.blocksToInsert = new TreeMap<>();
		}

		@Override
		protected void execute(final int from, final int to) throws Exception {
			// from is inclusive and to exclusive. An empty range produces no block.
			final int numRecords = to - from;
			if (numRecords == 0) {
				return;
			}
			final IStoreFormat storeFormat = this.transactionManager.getMetadata()
					.getStoreMetadata(this.storeId)
					.getStoreFormat();
			final IWritableRecordBlock<? extends IRecordReader> block = new AppendOnlyByteRecordBlock(
					numRecords,
					storeFormat.getRecordFormat());
			// Each chunk writes into its own block, so writing starts at index 0. The chunk is
			// passed as a sublist of the tuples.
			this.transactionManager.transformToRecords(
					storeFormat,
					this.forRemoval,
					this.tuples.subList(from, to),
					block,
					0);
			// Chunks run on several threads, so the map is guarded. Keys are first tuple indexes,
			// so values() returns the blocks in input order.
			synchronized (this.blocksToInsert) {
				if (this.blocksToInsert.put(from, block) != null) {
					// Should never occur
					throw new IllegalStateException("Multiple contributions to index " + from);
				}
			}
		}

		/**
		 * Transform tuples to blocks.
		 *
		 * @param transactionManager the transaction manager performing the transformation
		 * @param tuples to convert
		 * @param forRemoval for key only
		 * @param storeId id of the target store
		 * @param pool {@link ForkJoinPool} or null to run the task in the current thread
		 * @param batchSize number of tuples per block
		 * @return the blocks, ordered by their first tuple index
		 */
		public static Collection<IRecordBlock<? extends IRecordReader>> transformTuples(
				final TransactionManager transactionManager,
				final List<Object[]> tuples,
				final boolean forRemoval,
				final int storeId,
				final ForkJoinPool pool,
				final int batchSize) {
			final TransformTupleAction action = new TransformTupleAction(
					transactionManager,
					tuples,
					forRemoval,
					storeId,
					batchSize);
			final RecursiveBoundedAction task = new RecursiveBoundedAction(action);
			// With a null pool, the task runs in the current thread. When that thread is already
			// in a fork-join pool, the pool can balance the subtasks itself.
			if (pool != null) {
				pool.invoke(task);
			} else {
				task.invoke();
			}
			return action.blocksToInsert.values();
		}
	}

	@Override
	public Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			IEditInstructions instructions,
			ITransactionExceptionHandler exceptionHandler,
			Properties properties,
			String... storeNames) {
		// The performer is closed even when the instructions or the commit throw.
		try (final TransactionPerformer performer = new TransactionPerformer(
				this,
				exceptionHandler,
				properties,
				storeNames)) {
			performer.execute(instructions);
			return performer.commitTransaction();
		}
	}

	@Override
	public void addTransactionListener(final ITransactionListener listener) {
		// Run as a maintenance operation, so the listener set changes only while every store is
		// locked and no transaction is open. Calling this from a thread that holds a transaction
		// throws IllegalStateException.
		performMaintenanceOperation(() -> getSchemaTransactionManager().addTransactionListener(listener));
	}

	@Override
	public void removeTransactionListener(final ITransactionListener listener)
			throws IllegalArgumentException {
		// Same rule as adding a listener: every store is locked while it runs.
		performMaintenanceOperation(() -> getSchemaTransactionManager().removeTransactionListener(listener));
	}
}
