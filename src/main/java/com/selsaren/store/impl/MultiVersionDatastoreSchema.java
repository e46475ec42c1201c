/*
 * Holds the multi-version datastore schema. A volatile base carries the stores, the store graph,
 * the dictionaries and the version history, and this class records one schema version for each
 * committed epoch. A transaction runs as follows: fireTransactionStarted raises a shared counter,
 * prepareCommit and commit advance the stores and record a new version, and
 * fireTransactionCommitted or fireTransactionRolledback notifies listeners and lowers the counter.
 * Structural changes run through transformStructure, which locks every store and swaps in a new
 * base through commitNewBase. listenerLock guards continuous-selection registration, update-where
 * trigger registration and recomputation of the impact plans that fireUpdate runs.
 */
package com.selsaren.store.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.datastore.transaction.internal.TransactionImpactPlanExecutor;
import com.ixdaro.datastore.transaction.internal.TransactionPlanner;
import com.ixdaro.monitoring.export.IDatastoreMetricExporter;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.IAddReferenceAction;
import com.ixdaro.store.structure.IAddStoresAction;
import com.ixdaro.store.structure.IDatastoreStructure;
import com.ixdaro.store.structure.IInitializeFieldAction;
import com.ixdaro.store.structure.IInitializeIndexAction;
import com.ixdaro.store.structure.IInitializeReferenceAction;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.IRebindTargetDictionaryAction;
import com.ixdaro.store.structure.IRebuildIndexDictionaryAction;
import com.ixdaro.store.structure.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.store.structure.IStructureUpdatePlan;
import com.ixdaro.store.structure.IUpdateActionVisitor;
import com.ixdaro.store.structure.IUpdateFieldsAction;
import com.ixdaro.store.structure.IUpdateIndexesAction;
import com.ixdaro.store.structure.IUpdatePartitioningAction;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.multiversion.impl.AMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.ISelectionManager;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.query.impl.RecordFlattenerFactory;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.util.impl.QfsArrays;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Versions are indexed by epoch. Every version produced here holds one store version per store id,
 * so a single epoch gives a consistent view across all stores.
 */
public class MultiVersionDatastoreSchema
		extends AMultiVersion<DatastoreSchemaVersion>
		implements IMultiVersionDatastoreSchema, IDatastoreMetricExporter {

	/** The base for this structural version. */
	protected volatile DatastoreSchemaBase base;

	/**
	 * All the currently running transactions. The aim of this counter is to know when continuous selection can be
	 * registered safely, i.e. after all the transactions are finished.
	 */
	protected final AtomicInteger currentTransactions;

	/** The lock used to fire events of continuous selection. */
	protected final Object listenerLock = new Object();

	/** Fires events. */
	protected volatile SelectionManager selectionManager;

	/** The object that is responsible of firing transaction impact procedures. */
	private TransactionImpactPlanExecutor transactionImpactPlanExecutor;

	/**
	 * Constructs the datastore schema.
	 *
	 * @param id Unique id for the schema
	 * @param datastoreStructure The structure of this schema
	 */
	public MultiVersionDatastoreSchema(
			String id,
			IDatastoreStructure datastoreStructure,
			IDatastoreSchemaMetadata metadata,
			final MultiVersionStore[] stores,
			IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			IDictionaryManager dictionaryManager,
			CreationContext creationContext,
			IListenersExceptionsHandler listenersExceptionsHandler) {
		// The base is built before the initial version because createNewVersion reads every store
		// through it.
		this.base = new DatastoreSchemaBase(
				id,
				datastoreStructure,
				metadata,
				stores,
				storeGraph,
				dictionaryManager,
				creationContext);

		// Create the initial schema version
		final DatastoreSchemaVersion initialVersion = createNewVersion(
				this.base,
				Epoch.INITIAL_EPOCH);

		// The version is recorded in the history first and only then published as latest, so
		// readers of the latest version can always find it in the history.
		this.base.getVersionHistory().record(initialVersion);
		this.setLatest(initialVersion);
		// The selection manager gets the store ids reachable in the graph, plus computePlans as a
		// callback it can invoke to rebuild the impact plans.
		this.selectionManager = new SelectionManager(
				DatastoreSchemaBase.computeReachedIds(this.base.getStoreGraph()),
				this::computePlans,
				listenersExceptionsHandler);
		// This counter starts at zero because no transaction can be open while the schema is still
		// being constructed.
		this.currentTransactions = new AtomicInteger(0);

		// Builds the first impact plan executor. Without this call, the private executor field
		// stays null and the first fireUpdate would fail.
		this.computePlans();
	}

	@Override
	public String getId() {
		return this.base.getId();
	}

	public IInternalDatastoreStructure getDatastoreStructure() {
		return this.base.getDatastoreStructure();
	}

	public void transformStructure(
			IInternalDatastoreStructure newStructure,
			IStructureUpdatePlan updatePlan,
			IEpochMapper epochMapper) {
		// Runs before anything is locked. The visitor throws UnsupportedOperationException when
		// continuous selections are registered and the plan changes a field dictionary or the
		// partitioning.
		updatePlan.accept(new CheckSupportedActionVisitor());

		// Lock all stores
		final DatastoreSchemaBase base = this.base;
		// The base is read once into a local, so setup and teardown act on the same base even
		// though commitNewBase replaces this.base during commit. Every store id is locked because
		// a structural change may touch any store.
		final int[] lockedStores = base.allStoresIds;
		// commitNewBase is passed as the commit callback, so the new base is installed only when
		// the structural transaction actually commits.
		final DatastoreStructuralTransaction tx =
				new DatastoreStructuralTransaction(
						base,
						newStructure,
						updatePlan,
						this::commitNewBase,
						updatePlan.getAfterCommitActions(this),
						epochMapper);
		// Checked only when assertions are enabled. An update plan is expected to carry at least
		// one action.
		assert !tx.isEmpty();

		try {
			// Setup runs inside the try block, so teardown in the finally block runs even if setup
			// or commit fails.
			base.setUpTransactionContext(tx, lockedStores);

			// Prepare the stores
			try {
				// If prepare fails, the transaction is rolled back before the error propagates. A
				// failure during rollback is attached as a suppressed exception, so the original
				// cause is the one the caller sees.
				tx.prepareCommit(null);
			} catch (final RuntimeException e) {
				// Rollback in case of exception
				try {
					tx.rollback();
				} catch (final RuntimeException rollbackException) {
					e.addSuppressed(rollbackException);
				}
				throw e;
			}

			// Commit!
			tx.commit(null);
		} finally {
			// Releases exactly the ids that were locked, on success and on failure alike.
			base.tearDownTransactionContext(lockedStores);
		}
	}

	@Override
	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		return this.base.getQueryMetadata();
	}

	@Override
	public IAdvancedEpochManager getEpochManager() {
		return this.base.getEpochManager();
	}

	@Override
	public IEpochCreator getEpochCreator() {
		return this.base.getEpochCreator();
	}

	@Override
	public IVersionHistory<? extends IInternalDatastoreSchemaVersion> getVersionHistory() {
		return this.base.getVersionHistory();
	}

	@Override
	public IDictionaryManager getDictionaryManager() {
		return this.base.getDictionaryManager();
	}

	@Override
	public IInternalDatastoreSchemaVersion getVersion(long epochId)
			throws UnknownEpochException {
		// Asks the history for the version at exactly this epoch id. An unknown id surfaces as
		// UnknownEpochException rather than as the nearest version.
		return getVersionHistory().getExactVersion(epochId);
	}

	@Override
	public IInternalDatastoreSchemaVersion getHead(String branch)
			throws UnknownBranchException {
		return getVersionHistory().getHead(branch);
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IInternalDatastoreSchemaVersion>> getHeadInfos() {
		return getVersionHistory().getHeads();
	}

	@Override
	public Set<String> getBranches() {
		return getVersionHistory().getBranchNames();
	}

	/**
	 * Creates a {@link DirectedMultiGraph} linking the {@link IStoreVersion stores} by the
	 * {@link IReferenceMetadata references}.
	 *
	 * @param storeVersions The {@link IStoreVersion stores}.
	 * @return The {@link DirectedMultiGraph}.
	 */
	protected static IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> buildStoreGraph(
			IStoreVersion[] storeVersions) {
		// Nodes are keyed by store name, and null slots in the array are skipped. Each reference
		// adds one edge from its owner to its target store name, so two references between the
		// same pair of stores give two edges.
		final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> result =
				new DirectedMultiGraph<>();
		for (final IStoreVersion storeVersion : storeVersions) {
			if (storeVersion != null) {
				result.addNode(storeVersion.getMetadata().getName(), storeVersion);
			}
		}

		// Add all the edges
		for (final Map.Entry<String, IStoreVersion> entry : result.entrySet()) {
			// Edges are added only after every node exists, so a reference to a store later in the
			// array still finds its target node.
			final IStoreVersion owner = entry.getValue();
			for (final IReferenceMetadata ref : owner.getReferences()) {
				result.addEdge(entry.getKey(), ref.getTargetStoreName(), ref);
			}
		}
		return result;
	}

	@Override
	public IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> getStoreGraph() {
		return this.base.getStoreGraph();
	}

	@Override
	public MultiVersionStore getStore(final int storeId) {
		return this.base.getStore(storeId);
	}

	@Override
	public MultiVersionStore getStore(final String storeName) {
		return this.base.getStore(storeName);
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public Collection<IContinuousCompositeSelection> getListeners() {
		// The collection comes from the current selection manager, which commitNewBase replaces
		// after a structural change.
		return this.selectionManager.getListeners();
	}

	@Override
	public ISelectionManager.ISelectionChangeListener getSelectionChangeListener() {
		return this.selectionManager.getSelectionChangeListener();
	}

	@Override
	public IListenersExceptionsHandler getListenersExceptionsHandler() {
		return this.selectionManager.getListenersExceptionsHandler();
	}

	@Override
	public void register(IContinuousCompositeSelection continuousSelection) {
		// Registration, plan rebuilding and the readiness check happen under one lock. This keeps
		// another registration or a structural change from interleaving with them.
		synchronized (this.listenerLock) {
			this.selectionManager.register(continuousSelection);

			// Plans are rebuilt so the impact executor includes the new selection before the next
			// update is fired.
			computePlans();

			// Readiness is signalled here only when no transaction is in flight. With an open
			// transaction, the selection is registered but isReadyForListen is not called by this
			// method.
			if (this.currentTransactions.get() == 0) {
				// If there is no transactions open, the callback of the continuous selection can be started to fire
				continuousSelection.isReadyForListen();
			}
		}
	}

	@Override
	public void unregister(IContinuousSelection selection) {
		synchronized (this.listenerLock) {
			// This overload only stops the selection. It neither removes it from the selection
			// manager nor rebuilds the plans.
			selection.stop();
		}
	}

	@Override
	public void unregister(IContinuousCompositeSelection selection) {
		synchronized (this.listenerLock) {
			// After removal, plans are rebuilt so later impacts no longer route to this composite
			// selection.
			this.selectionManager.unregister(selection);

			computePlans();
		}
	}

	/**
	 * Computes the plans to fire events.
	 */
	protected void computePlans() {
		// The lock is reentrant, so callers that already hold listenerLock, such as register, can
		// call this method safely.
		synchronized (this.listenerLock) {
			final Collection<? extends IContinuousCompositeSelection> listeners = this.selectionManager.getListeners();

			// A fresh executor is planned from the current store graph and the current listeners.
			// Any earlier executor is simply replaced.
			this.transactionImpactPlanExecutor =
					new TransactionPlanner(getStoreGraph()).createImpactPlanExecutor(listeners);
			// The per-store listener lookup is refreshed together with the executor, so
			// getContinuousSelectionsToNotify matches the new plans.
			this.selectionManager.recomputeListenersPerStore();
		}
	}

	@Override
	public void fireTransactionStarted(
			final int[] ids,
			final IEpoch epoch,
			final ITransactionInformation info) {
		// Incremented before listeners are notified. The matching decrement sits in the finally
		// blocks of the committed and rolled-back callbacks, so register sees a nonzero count for
		// the whole transaction.
		this.currentTransactions.incrementAndGet();
		// Only selections that depend on one of the transaction's store ids are told that it
		// started.
		final Collection<IContinuousCompositeSelection> listenersToNotify =
				this.selectionManager.getContinuousSelectionsToNotify(ids);
		for (final IContinuousCompositeSelection listener : listenersToNotify) {
			listener.transactionStarted(epoch, info);
		}
	}

	@Override
	public void fireUpdate(int[] committedStoreIds, boolean full) {
		// The executor in use is whichever one computePlans built last. It receives this schema so
		// it can reach the stores while applying the impact.
		this.transactionImpactPlanExecutor.applyTransactionImpact(committedStoreIds, this);
	}

	@Override
	public void fireTransactionCommitted(final int[] ids, final IEpoch epoch) {
		try {
			// Listeners are notified before the epoch manager learns of the commit.
			final Collection<IContinuousCompositeSelection> listenersToNotify =
					this.selectionManager.getContinuousSelectionsToNotify(ids);

			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				listener.transactionCommitted(epoch);
			}

			// Runs only if every listener returned normally. The counter is still decremented if a
			// listener throws.
			this.base.getEpochManager().onCommit(epoch);
		} finally {
			// Runs in a finally block, so a throwing listener can never leave the open-transaction
			// count too high and block readiness signals.
			this.currentTransactions.decrementAndGet();
		}
	}

	@Override
	public void fireTransactionRolledback(final int[] ids) {
		try {
			// Rollback uses the same store-id filter as start and commit, so each selection
			// receives a matching end event for the start event it saw.
			final Collection<IContinuousCompositeSelection> listenersToNotify =
					this.selectionManager.getContinuousSelectionsToNotify(ids);
			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				listener.transactionRolledBack();
			}
		} finally {
			// Decremented in a finally block, for the same reason as in the commit path.
			this.currentTransactions.decrementAndGet();
		}
	}

	@Override
	public void prepareCommit(final int[] storeIds) {
		// Store preparation and rollback are delegated to the base, which owns the per-store
		// transactions.
		this.base.prepareCommit(storeIds);
	}

	@Override
	public void flushStoresTransactions(final int[] storeIds) {
		this.base.flushStoresTransactions(storeIds);
	}

	@Override
	public void rollback(final int[] storeIds) {
		this.base.rollback(storeIds);
	}

	@Override
	public IInternalDatastoreSchemaVersion commit(final IEpoch epoch, final int[] storesToCommit) {
		// Apply the epoch to all the stores
		this.base.commitStores(epoch, storesToCommit);

		// The stores are committed first, so the new version picks up their state at this epoch.
		// createNewVersion throws if the latest schema version is not strictly older than the
		// epoch.
		final DatastoreSchemaVersion newVersion = createNewVersion(this.base, epoch);

		// Register the version in the history
		this.base.getVersionHistory().record(newVersion);

		// Update the most recent version
		setLatest(newVersion);

		// Gauge registration runs after every commit, so stores present at the latest commit are
		// covered.
		initializeMeters();

		return newVersion;
	}

	/**
	 * Finalise the atomic transition from the transactional base to the new base, and advances all the stores to
	 * their latest version.
	 *
	 * @param latestVersion the new latest schema version
	 */
	protected void commitNewBase(final DatastoreSchemaVersion latestVersion) {
		// The base is swapped before the stores advance. The store versions array is indexed by
		// store id, which is why each store reads the slot matching its own metadata id.
		this.base = latestVersion.base;
		setLatest(latestVersion);
		// This loop iterates over the new base's stores. Null slots mark unused ids and are
		// skipped.
		for (final MultiVersionStore mvStore : this.base.stores) {
			if (mvStore != null) {
				mvStore.commitNewLatest(
						latestVersion.storeVersions[mvStore.getMetadata().getId()]);
			}
		}
		// Re-create the selection manager with the new base.
		final SelectionManager newSelectionManager = new SelectionManager(
				DatastoreSchemaBase.computeReachedIds(this.base.getStoreGraph()),
				this::computePlans,
				this.selectionManager.getListenersExceptionsHandler());
		// Listeners carry over from the old manager into one built for the new graph's reachable
		// ids.
		this.selectionManager.getListeners().forEach(newSelectionManager::register);
		// The new manager is published before computePlans runs, so the plans are built from it.
		this.selectionManager = newSelectionManager;
		computePlans();
	}


	/**
	 *
	 * Central logic to ensure that no continuous selection are running on the datastore to avoid any issues with
	 * the callback (because of the change of the base).
	 */
	protected void throwOnContinuousSelections() {
		synchronized (this.listenerLock) {
			// Any registered listener, even one that is idle, blocks the structural action.
			if (!this.selectionManager.getListeners().isEmpty()) {
				throw new UnsupportedOperationException("It is not currently possible to update the schema structure "
						+ "with continuous selections. Please remove them before proceeding.");
			}
		}
	}

	/**
	 * Generates a new schema version based on the current state of the multiversion stores.
	 */
	protected DatastoreSchemaVersion createNewVersion(DatastoreSchemaBase base, IEpoch epoch) {
		// Epoch ids must strictly increase. For example, if the latest version is at epoch 5, a
		// request at epoch 5 throws, while a request at epoch 6 proceeds.
		final DatastoreSchemaVersion mostRecentVersion = getMostRecentVersion();
		if (null != mostRecentVersion && mostRecentVersion.getEpoch().getId() >= epoch.getId()) {
			throw new IllegalStateException("Datastore schema version " + mostRecentVersion.getEpoch()
					+ "must not be ahead of new epoch " + epoch);
		}
		// Ids range from 0 to the maximum store id inclusive, so the array has maxStoreId + 1
		// slots. Each store sits at its own id, and unused ids are left null.
		final IInternalStoreVersion[] storeVersions = IntStream.rangeClosed(0, base.getMaxStoreId())
				.mapToObj(base::getStore)
				.map(mvStore -> {
					if (mvStore == null) {
						return null;
					}
					// A store may be older than the epoch if it was not part of this commit. A
					// store newer than the epoch means its state is ahead of the schema, so it is
					// rejected.
					final IInternalStoreVersion storeVersion = mvStore.getMostRecentVersion();
					if (epoch.getId() < storeVersion.getEpochId()) {
						throw new IllegalStateException(
								"When creating version at epoch " + epoch + ", got unexpected " + storeVersion);
					}
					return storeVersion;
				})
				.toArray(IInternalStoreVersion[]::new);

		// The version captures the base passed in, so a version built during a structural change
		// refers to that new base.
		return new DatastoreSchemaVersion(base, epoch, storeVersions);
	}

	@Override
	public void revertToVersion(IDatastoreSchemaVersion targetVersion) {
		this.base.revertToVersion(targetVersion);
	}

	@JmxOperation(desc = "Enable data collection to recommend indexes for store", params = {})
	public void enableStoreIndexRecommendation() {
		// Exposed over JMX and forwarded to the base's query monitor.
		this.base.getQueryMonitor().enableStoreIndexRecommendation();
	}

	@JmxOperation(desc = "Disable data collection to recommend indexes for store", params = {})
	public void disableStoreIndexRecommendation() {
		this.base.getQueryMonitor().disableStoreIndexRecommendation();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		// Builds a fresh map on every call, with one monitor per store keyed by store name. The
		// cast requires every graph node to be a MultiVersionStore.
		final Map<String, Object> children = new HashMap<>();
		for (final Map.Entry<String, IMultiVersionStore> entry : this.base.getStoreGraph().getNodes()) {
			final IMultiVersionStore store = entry.getValue();
			final String storeName = entry.getKey();
			children.put(storeName, new MultiVersionStoreMonitor(this, (MultiVersionStore) store));
		}
		return children;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public void updateWhere(
			int storeId,
			ICompiledQuery query,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			int[] dependantStoresIds) {
		// Flush all records in transactions so that the initial state used for the update takes into account any
		// previous changes to the datastore
		this.flushStoresTransactions(dependantStoresIds);
		// The query's selected fields drive both the record format the procedure is initialised
		// with and the order of the read dictionaries.
		final List<AliasedField> fields = query.getOriginatingQuery().getSelectedFields();
		// The procedure is initialised before submission, so it already knows the selection format
		// and store format when it first runs.
		initiateUpdateWhereProcedure(storeId, fields, updateWhereProcedure);

		// The update-where is submitted with priority 0 and an empty name, and is then run by
		// flushing only this store.
		final IStoreTransaction storeTransaction = getStore(storeId).getOrCreateTransaction();
		// Bypass the need to re-register it, as it will only be used here once
		storeTransaction.submitUpdateWhere(
				new UpdateWhereInfo(
						query,
						updateWhereProcedure,
						getReadDictionnaries(storeId, fields),
						getWriteDictionaries(storeId),
						0,
						""));
		// Flush the transaction so it also executes the procedure
		flushStoresTransactions(new int[] { storeId });
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			String triggerName,
			int priority,
			ISelection selection,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		// Get required information
		final String baseStoreName = selection.getBaseStore();
		// The store id is resolved from the selection's base store name, because trigger
		// registration is keyed by id.
		final int baseStoreId = getMetadata().getStoreMetadata(baseStoreName).getId();
		// The selection's fields determine both the query projection and the read dictionaries
		// handed to the procedure.
		final List<AliasedField> selectedFields = selection.getFields();
		// Simple conversion to use the usual query mechanism
		final ICompiledQuery query =
				DatastoreQueryHelper.getQuery(this, baseStoreName, condition, selectedFields);

		initiateUpdateWhereProcedure(baseStoreId, selectedFields, updateWhereProcedure);
		// Commit-time triggers carry a full compiled query, so they can evaluate the condition
		// through the normal query path.
		final UpdateWhereInfo triggerInfo =
				new UpdateWhereInfo(
						query,
						updateWhereProcedure,
						getReadDictionnaries(baseStoreId, selectedFields),
						getWriteDictionaries(baseStoreId),
						priority,
						triggerName);

		// Trigger registration and plan rebuilding happen under listenerLock, so impact plans
		// never miss a newly registered trigger.
		synchronized (this.listenerLock) {
			base.getStore(baseStoreId).registerCommitTimeUpdateWhereTrigger(triggerInfo);
			// Mark updatewhere act on store -> computes plans
			computePlans();
		}
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			String triggerName,
			int priority,
			ISelection selection,
			ICondition baseStoreCondition,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		// Get required information
		final String baseStoreName = selection.getBaseStore();
		// Insertion-time triggers do not use a query. They get a flattener for the selected fields
		// and a condition compiled directly against the base store's record layout.
		final IStoreMetadata baseStoreMetadata = getMetadata().getStoreMetadata(baseStoreName);
		final int baseStoreId = baseStoreMetadata.getId();
		final List<AliasedField> selectedFields = selection.getFields();

		final List<String> fieldExpressions =
				FlattenInstructionCreator.toFieldExpressions(selectedFields);
		final int[] resultFlatteningInstructions =
				FlattenInstructionCreator.createInstructions(
						baseStoreMetadata,
						fieldExpressions);
		// The result format and the flattening instructions come from the same selected fields, so
		// flattened records line up with the procedure's selection format.
		final IRecordFormat resultFormat =
				SchemaHelper.getFormat(selectedFields, baseStoreMetadata);
		final RecordFlattenerFactory factory =
				new RecordFlattenerFactory(resultFormat, resultFlatteningInstructions);
		// The write dictionaries follow the store's record-format field order, so position i holds
		// the dictionary of the field at record index i.
		@SuppressWarnings("unchecked")
		final IWritableDictionary<Object>[] writeDictionaries = getWriteDictionaries(baseStoreId);

		// Compiling condition
		final IRecordFormat baseStoreFormat =
				baseStoreMetadata.getStoreFormat().getRecordFormat();
		// This allow to not account for the potential dynamic fields of the format
		final List<FieldPath> requiredFields = baseStoreCondition.getFieldPaths();
		// Only the fields named in the condition are mapped, so dynamic fields of the format are
		// never looked up.
		final int mapCapacity = requiredFields.size();
		final Map<FieldPath, Integer> fieldIndexes = new HashMap<>(mapCapacity);
		final Map<FieldPath, IDictionary<Object>> baseStoreDictionaries = new HashMap<>(mapCapacity);
		for (final FieldPath requiredField : requiredFields) {
			// A negative index means the field does not belong directly to the base store, for
			// example a field reached through a reference. Such fields are rejected.
			final int index = baseStoreFormat.getFieldIndex(requiredField.getField());
			if (index < 0) {
				throw new IllegalArgumentException(String.format(
						"One of the condition is not on the store of the trigger. The field is %s and the store is %s",
						requiredField,
						baseStoreName));
			} else {
				fieldIndexes.put(requiredField, index);
				// Because the write dictionaries follow record order, the dictionary taken at the
				// field's own index is the right one for that field.
				baseStoreDictionaries.put(requiredField, writeDictionaries[index]);
			}
		}
		// The condition is compiled against the base store format, with the field indexes and
		// dictionaries collected above.
		final ICompiledCondition compiledcursorCondition =
				ConditionCompiler.compile(
						baseStoreCondition,
						fieldIndexes,
						baseStoreFormat,
						baseStoreDictionaries);

		final ICompiledConditionInstance condition = compiledcursorCondition.createInstance(-1, null);

		initiateUpdateWhereProcedure(baseStoreId, selectedFields, updateWhereProcedure);
		final InsertionTimeUpdateWhereInfo triggerInfo =
				new InsertionTimeUpdateWhereInfo(
						condition,
						factory,
						updateWhereProcedure,
						getReadDictionnaries(baseStoreId, selectedFields),
						writeDictionaries,
						priority,
						triggerName,
						fieldExpressions);

		// Registration and plan rebuilding happen under listenerLock, as for commit-time triggers.
		synchronized (this.listenerLock) {
			base.getStore(baseStoreId).registerInsertionTimeUpdateWhereTrigger(triggerInfo);
			// Mark updatewhere act on store -> computes plans
			computePlans();
		}
	}

	/**
	 * The procedure receives two formats: one for the selected fields and the full record format
	 * of the store being updated.
	 */
	private void initiateUpdateWhereProcedure(
			int storeId,
			List<AliasedField> selectedFields,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
		final IStoreMetadata baseStoreMetadata = getMetadata().getStoreMetadata(storeId);
		final IRecordFormat selectionFormat =
				SchemaHelper.getFormat(selectedFields, baseStoreMetadata);
		updateWhereProcedure.init(
				selectionFormat,
				baseStoreMetadata.getStoreFormat().getRecordFormat());
	}

	/**
	 * Returns one dictionary per selected field, in the selection's order. Each field path is
	 * resolved from the base store, so fields reached through references get their target store's
	 * dictionary.
	 */
	private IDictionary<Object>[] getReadDictionnaries(
			int baseStoreId,
			List<AliasedField> selectedFieds) {

		final IDatastoreSchemaQueryMetadata queryMetadata = getQueryMetadata();
		// The store name anchors each reachable field, so paths are resolved relative to the
		// trigger's store.
		final String storeName = getMetadata().getStoreMetadata(baseStoreId).getName();
		// Create dictionaries array from query (for referenced field)
		return selectedFieds
				.stream()
				.map(field -> new ReachableField(storeName, field.getFieldPath()))
				.map(field -> SchemaHelper.getDictionary(queryMetadata, field))
				.toArray(size -> (IDictionary[]) QfsArrays.genericArray(IDictionary.class, size));
	}

	/**
	 * Returns one dictionary per record-format field, in record order, looked up by store name and
	 * field name. Callers index this array by record field index.
	 */
	private IWritableDictionary<Object>[] getWriteDictionaries(int storeId) {

		// Create dictionaries array for update trigger
		final IDictionaryManager dm = getDictionaryManager();
		final IStoreMetadata metadata = getMetadata().getStoreMetadata(storeId);
		return metadata
				.getStoreFormat()
				.getRecordFormat()
				.getFieldNames()
				.stream()
				.map(field -> dm.getFieldDictionary(metadata.getName(), field))
				.toArray(size -> new IWritableDictionary[size]);
	}

	@Override
	public synchronized void unregisterUpdateWhereTrigger(
			int storeId,
			String triggerName,
			boolean insertionTimeTrigger) throws DatastoreTransactionException {

		// This method locks on the schema object itself, while computePlans locks listenerLock.
		this.base.getStore(storeId).unregisterUpdateWhereTrigger(triggerName, insertionTimeTrigger);
		// Mark updatewhere act on store -> computes plans
		if (!insertionTimeTrigger) {
			// Plans are rebuilt only when a commit-time trigger is removed, mirroring how the two
			// trigger kinds are registered.
			computePlans();
		}
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return this.base.getDictionaryProvider();
	}

	@Override
	public void setUpTransactionContext(int[] storeIdsToLock) {
		// Every call builds a new context bound to this schema before the given store ids are
		// locked.
		final IDatastoreTransactionContext ctx = new DatastoreTransactionContext(this);
		this.base.setUpTransactionContext(ctx, storeIdsToLock);
	}

	@Override
	public void tearDownTransactionContext(int[] storeIdsToToLock) {
		// Must receive the same ids that were passed to setUpTransactionContext.
		this.base.tearDownTransactionContext(storeIdsToToLock);
	}

	/**
	 * Initialise datastore metrics
	 */
	@Override
	public void initializeMeters() {
		// Datastore metrics
		Metrics.globalRegistry.gauge(
				"datastore_current_epoch",
				Tags.of("datastore_schema", getId()),
				this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getCurrentEpoch());
		// Each gauge holds this schema and computes its value from the version history on every
		// read, so no refresh is needed between commits.
		Metrics.globalRegistry.gauge(
				"datastore_oldest_epoch",
				Tags.of("datastore_schema", getId()),
				this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getOldestEpoch());
		// Reports the number of branches currently known to the version history.
		Metrics.globalRegistry.gauge(
				"datastore_branch_count",
				Tags.of("datastore_schema", getId()),
				this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getBranches().size());

		// Initialise store metrics
		Arrays.stream(base.stores).filter(Objects::nonNull).forEach(this::initializeStoreMetrics);
	}

	/**
	 * Initialize meters for a store
	 *
	 * @param mvStore {@link MultiVersionStore}
	 */
	private void initializeStoreMetrics(MultiVersionStore mvStore) {
		// The store is looked up by name at read time. This way the gauge follows the store that
		// replaces it after a structural change, and reports NaN if the store no longer exists.
		final String storeName = mvStore.getMetadata().getName();

		// Store metrics
		Metrics.globalRegistry.gauge(
				"store_chunk_size",
				Tags.of("store", storeName),
				this,
				datastoreSchema -> {
					// Gauges of this store report NaN once no store with this name exists.
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						return store.getMetadata().getChunkSize();
					}
					return Double.NaN;
				}
		);

		Metrics.globalRegistry.gauge(
				"store_current_epoch",
				Tags.of("store", storeName),
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						// Reports the epoch of the store's most recent version, which may lag
						// behind the schema epoch for stores left out of recent commits.
						return store.getMostRecentVersion().getEpochId();
					}
					return Double.NaN;
				}
		);

		Metrics.globalRegistry.gauge(
				"store_estimated_size",
				Tags.of("store", storeName),
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						// Reports the most recent version's maximum size, as an estimate of the
						// store's size.
						return store.getMostRecentVersion().getMaxSize();
					}
					return Double.NaN;
				}
		);

		// Initialise partition metrics
		Arrays.stream(mvStore.getBase().partitions).filter(Objects::nonNull)
				.forEach(this::initializePartitionMetrics);
	}

	/**
	 * Initialize meters for a partition
	 *
	 * @param mvPartition {@link IMultiVersionStorePartition}
	 */
	private void initializePartitionMetrics(IMultiVersionStorePartition mvPartition) {
		// Partitions are tagged by store name and numeric partition id, so each partition gets its
		// own time series.
		final String storeName = mvPartition.getMetadata().getName();
		final int partitionId = mvPartition.getPartitionId();

		Metrics.globalRegistry.gauge(
				"store_partition_current_epoch",
				Tags.of("store", storeName, "partition", Integer.toString(partitionId)),
				this,
				datastoreSchema -> {
					// Both the store and the partition are looked up again on every read. Either
					// one being missing yields NaN.
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null == store) {
						return Double.NaN;
					}

					IInternalStorePartitionVersion partition = store.getMostRecentVersion()
							.getPartition(partitionId);
					if (partition != null) {
						return partition.getEpochId();
					}
					return Double.NaN;
				}
		);

		Metrics.globalRegistry.gauge(
				"store_partition_size",
				Tags.of("store", storeName, "partition", Integer.toString(partitionId)),
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null == store) {
						return Double.NaN;
					}

					IInternalStorePartitionVersion partition = store.getMostRecentVersion()
							.getPartition(partitionId);
					if (partition != null) {
						// Reports the number of records in the partition's most recent version.
						return partition.getRecords().size();
					}
					return Double.NaN;
				}
		);
	}

	/**
	 * Only two action kinds can reject an update plan: a field update that changes dictionaries,
	 * and any partitioning update. Both are rejected only while continuous selections are
	 * registered.
	 */
	private class CheckSupportedActionVisitor implements IUpdateActionVisitor {

		@Override
		public void visit(IAddStoresAction action) {
			// OK
		}

		@Override
		public void visit(IUpdateFieldsAction action) {
			// OK if there is no continuous selection. Otherwise we don't know how to resolve the dictionaries
			if (action.isDictionaryChanged()) {
				// Field updates that keep their dictionaries pass even when continuous selections
				// exist.
				throwOnContinuousSelections();
			}
		}

		@Override
		public void visit(IUpdateIndexesAction action) {
			// OK
		}

		@Override
		public void visit(IInitializeIndexAction action) {
			// OK
		}

		@Override
		public void visit(IRebuildIndexDictionaryAction action) {
			// OK
		}

		@Override
		public void visit(IRebindTargetDictionaryAction action) {
			// OK
		}

		@Override
		public void visit(IAddReferenceAction action) {
			// OK
		}

		@Override
		public void visit(IInitializeReferenceAction action) {
			// OK
		}

		@Override
		public void visit(ISetIndexDictionariesConcurrentAction action) {
			// OK
		}

		/**
		 * Unlike field updates, every partitioning change goes through the continuous-selection
		 * check.
		 */
		@Override
		public void visit(IUpdatePartitioningAction action) {
			// OK if there is no continuous selection. Otherwise we don't know how to resolve the partitions
			throwOnContinuousSelections();
		}

		@Override
		public void visit(IInitializeFieldAction action) {
			// OK
		}
	}
}
