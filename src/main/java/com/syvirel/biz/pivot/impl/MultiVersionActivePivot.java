package com.syvirel.biz.pivot.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.monitoring.export.IPivotMetricExporter;
import com.ixdaro.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.time.ITimeSupplier;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.HeadInfo;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCacheMonitoring;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCacheStatistics;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryPlanMonitoring;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.biz.pivot.transaction.impl.CompositeActivePivotTransactionInfo;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.types.IFactoryValue;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * An {@link IMultiVersionActivePivot} managing multiple {@link IActivePivotVersion}.
 *
 */
@InternalApi(since = "6.0.5")
public class MultiVersionActivePivot
    extends ATransactionalMultiVersion<ActivePivotBase, IActivePivotTransaction, ActivePivotVersion>
    implements IMultiVersionActivePivot,
    IMonitoredComponent,
    IPivotMetricExporter,
    ICompressibleMultiVersion,
    IPivotMultiVersionTreeRewriting {

	private static final Logger LOGGER = MessagesCore.getLogger(MultiVersionActivePivot.class);

	/** The version history shared by the versions of this MultiVersionActivePivot */
	protected IVersionHistory<ActivePivotVersion> history;

	/** Query Manager */
	protected final ActivePivotQueryManager queryManager = new ActivePivotQueryManager(this);

	/** Continuous Queries Engine */
	protected final ContinuousQueryManager continuousQueryManager = this.createContinuousQueriesManager(this.base.metadata);

	protected Properties transactionProperties;

	/** Monitoring of the aggregates cache */
	protected final AggregatesCacheMonitoring aggregatesCacheMonitoring =
			new AggregatesCacheMonitoring(this, this.base.getAggregatesCacheStatistics());

	/**The method that is used to get the current time. */
	private final ITimeSupplier clock;

	private final IEpochManager epochManager;

	/** The manager of permissions on branches */
	private final IBranchPermissionsManager branchPermissionsManager;

	/** Statistics */
	private final ActivePivotStatistics statistics;

	/** Attributes used for monitoring */
	protected static final List<IProperty> availableAttributes = Arrays.asList(
			new IProperty[] { new Property("Id"), new Property("Status"), new Property("Type"),
					new Property("Epoch of latest version", "LatestEpoch"),
					new Property("Epoch of oldest version", "OldestEpoch"),
					new Property("Range sharing limit", "RangeSharingLimit") });

	/** Operations used for monitoring */
	protected static final List<IOperationInfo> availableOperations;

	static {
		// Each operation name is also the name of a public method of this class, so renaming a
		// method requires updating its entry here. killRunningQuery takes two longs, while
		// printHierachyTransactionTimes and setRangeSharingLimit take one int.
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations
				.add(new SimpleCallOperationInfo("getRunningQueries", "List running queries", String.class));
		_availableOperations.add(new OperationInfo(
				"killRunningQuery",
				"Kill a running query",
				new String[] {"epochId", "queryId"},
				new Class[] {long.class, long.class},
				null));
		_availableOperations.add(new SimpleCallOperationInfo("killEnqueuedQueries", "Kill enqueued queries"));
		_availableOperations.add(new OperationInfo(
				"printHierachyTransactionTimes",
				"Print computation times of the K hierarchies for which the value is the highest (0 to desactivate)",
				new String[] {"topK"},
				new Class[] {int.class},
				String.class));
		_availableOperations
				.add(new OperationInfo(
						"setRangeSharingLimit",
						"Set the range sharing limit",
						new String[] {"limit"},
						new Class[] {int.class},
						null));
		// The list is made read-only because it is returned as is by getAvailableOperations.
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * Constructor of an {@link IMultiVersionActivePivot}.
	 *
	 * @param id the ID of the new pivot
	 * @param description the pivot description
	 * @param selectionSession the pivot database selection session
	 * @param epochManager the {@link IEpochManager} to use
	 * @param partitioningManager the {@link IPartitioningManager} for partitioning
	 * @param clock the {@link ITimeSupplier} to use
	 * @param branchPermissionsManager the {@link IBranchPermissionsManager} for branch permissions
	 * @param domainDictionaryProvider the domain dictionaries to use
	 */
	public MultiVersionActivePivot(
			final String id,
			final IActivePivotDescription description,
			final IActivePivotSchemaSelectionSession selectionSession,
			final IEpochManager epochManager,
			final IPartitioningManager partitioningManager,
			final ITimeSupplier clock,
			final IBranchPermissionsManager branchPermissionsManager,
			final IDomainDictionaryProvider domainDictionaryProvider) {
		this(
				new ActivePivotBase(
						id,
						description,
						selectionSession,
						partitioningManager,
						clock,
						domainDictionaryProvider,
						new QueryPlanMonitoring(),
						new AggregatesCacheStatistics(),
						new ActivePivotListenersManager(id)),
				epochManager,
				branchPermissionsManager);
	}

	/**
	 * Constructor from an existing {@link ActivePivotBase}.
	 *
	 * @param base the {@link ActivePivotBase}
	 * @param epochManager the {@link IEpochManager} to use
	 * @param branchPermissionsManager the {@link IBranchPermissionsManager} for branch permissions
	 */
	public MultiVersionActivePivot(
			final ActivePivotBase base,
			final IEpochManager epochManager,
			final IBranchPermissionsManager branchPermissionsManager) {
		// Field initializers run after this call and read this.base, so the base must already be
		// set by the superclass.
		super(base, null, null);
		// This must be assigned before createHistory, which reads it through getEpochManager.
		this.epochManager = epochManager;
		this.clock = Objects.requireNonNull(
				base.getClock(),
				"TimeSupplier argument 'clock' should not be null in PointValueDao constructor.");
		// The context and history are built inside the constructor. Overrides of createContext,
		// createHistory or getEpochManager therefore run before subclass fields are set.
		this.base.setContext(this.createContext());
		this.history = createHistory();
		this.branchPermissionsManager = Objects.requireNonNull(
				branchPermissionsManager,
				"No manager for permissions on branch provided");
		// This runs in the constructor and registers gauges that reference this pivot under its
		// id.
		initializeMeters();
		this.statistics = new ActivePivotStatistics(this.base, this.queryManager, this.continuousQueryManager);
	}

	protected IActivePivotContext createContext() {
		final IFactoryValue<IContext> factory = Registry.getExtendedPluginValue(IContext.class, "ActivePivot");
		return (IActivePivotContext) factory.create(this);
	}

	/**
	 * Create the {@link ContinuousQueryManager}.
	 * <p>
	 * Overriding this method allows to provide custom {@link ContinuousQueryManager} implementations.
	 *
	 * @param metadata the metadata of the pivot
	 *
	 * @return the {@link ContinuousQueryManager}.
	 */
	protected ContinuousQueryManager createContinuousQueriesManager(final PivotMetadata metadata) {
		return new ContinuousQueryManager(this, this.base.getSelectionSession(), metadata);
	}

	/**
	 *
	 * @return a thread-safe, read-only view on the top queries and futures currently running
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Internal method.")
	@InternalApi(since = "6.0.2")
	public Map<Long, ActivePivotQueryManager.QueryExecutionTask<?>> getTopQueries() {
		// This is a read-only view over the query manager's live map, not a snapshot.
		return Collections.unmodifiableMap(queryManager.getTopQueriesFutures());
	}

	/**
	 * Create the version history that will manage epochs for this pivot.
	 *
	 * @return the version history
	 */
	protected IVersionHistory<ActivePivotVersion> createHistory() {
		// The getter is used so that subclasses overriding getEpochManager supply the manager for
		// the history.
		final IEpochManager epochManager = this.getEpochManager();
		return epochManager.createVersionHistory(false, this, this.getLifecycleHandler());
	}

	/**
	 * Return the {@link IEpochManager.IVersionLifecycleHandler} that will be used in the {@link #history} of this
	 * pivot.
	 * <p>
	 * Method that can be overridden to provide custom {@link IEpochManager.IVersionLifecycleHandler}.
	 *
	 * @return the {@link IEpochManager.IVersionLifecycleHandler}
	 */
	protected IEpochManager.IVersionLifecycleHandler<ActivePivotVersion> getLifecycleHandler() {
		return new ActivePivotVersionLifecycleHandler();
	}

	/**
	 * Retrieves the {@link IEpochManager} to use for the creation of this pivot history.
	 *
	 * @return the epoch manager to use
	 */
	protected IEpochManager getEpochManager() {
		return this.epochManager;
	}

	@Override
	public ActivePivotVersion getHead() throws UnknownBranchException {
		// When the context carries no branch, the master branch is used.
		final IBranch branch = IBranch.getFromContext(this.getContext());
		return doGetHead(null == branch ? IEpoch.MASTER_BRANCH_NAME : branch.getName());
	}

	@Override
	public ActivePivotVersion getHead(String branch) throws UnknownBranchException {
		// A null branch is taken from the context. It may still be null here, and doGetHead then
		// decides the fallback.
		if (null == branch) {
			final IBranch b = IBranch.getFromContext(this.getContext());
			if (null != b) {
				branch = b.getName();
			}
		}

		return doGetHead(branch);
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends ActivePivotVersion>> getHeads() throws UnknownBranchException {
		String branch = null;

		final IBranch b = IBranch.getFromContext(this.getContext());
		if (null != b) {
			branch = b.getName();
		}

		// With no branch in the context and the epoch dimension enabled, heads of all branches are
		// returned, possibly filtered by the as-of epoch.
		if (null == branch && !getDescription().getEpochDimensionDescription().isEnabled()) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}

		if (null != branch) {
			final ActivePivotVersion v = doGetHead(branch);
			// A single-branch result still carries that branch's parent branch from the history.
			return Collections.singletonMap(branch, new HeadInfo<>(v, history.getParentBranch(branch)));
		} else {
			final IAsOfEpoch asOfEpoch = getContext().get(IAsOfEpoch.class);
			if (null != asOfEpoch && asOfEpoch.getEpoch() != null) {
				final long epochId = asOfEpoch.getEpoch();
				final Map<String, IHeadInfo<? extends ActivePivotVersion>> visibleHeads = new HashMap<>();
				for (final IHeadInfo<ActivePivotVersion> head : history.getHeads().values()) {
					// Only branches whose head epoch is at or below the as-of epoch are kept.
					// Example: with heads at epochs 3 and 8 and as-of 5, only the branch at 3 is
					// returned.
					if (head.getVersion().getEpochId() <= epochId) {
						visibleHeads.put(head.getBranch(), head);
					}
				}
				// If no head is old enough, the result falls back to the single version that
				// doGetHead(null) resolves for the as-of epoch.
				if (visibleHeads.isEmpty()) {
					final ActivePivotVersion uniqueHead = doGetHead(null);
					branch = uniqueHead.getEpoch().getBranch();
					return Collections
							.singletonMap(branch, new HeadInfo<>(uniqueHead, history.getParentBranch(branch)));
				}
				return visibleHeads;
			}
			return this.history.getHeads();
		}
	}

	/**
	 * Get the {@link ActivePivotVersion} corresponding to the given input.
	 *
	 * @param branch the potential branch. If null, the master branch is used if the epoch dimension is disabled.
	 *
	 * @return the associated active pivot version
	 *
	 * @throws UnknownBranchException when no branch with that name was ever created.
	 */
	protected ActivePivotVersion doGetHead(String branch) throws UnknownBranchException {
		// A null branch becomes master only when the epoch dimension is disabled. Otherwise null
		// is passed on to the history as is.
		if (null == branch && !getDescription().getEpochDimensionDescription().isEnabled()) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}

		final IAsOfEpoch asOfEpoch = getContext().get(IAsOfEpoch.class);
		if (asOfEpoch != null) {
			// With an as-of epoch the version comes from history for that epoch, not the head. In
			// strict mode the returned version must carry exactly the requested epoch id,
			// otherwise AbandonedEpochException is thrown.
			final ActivePivotVersion v = history.getVersion(branch, asOfEpoch.getEpoch().longValue());
			if (asOfEpoch.isStrict() && v.getEpochId() != asOfEpoch.getEpoch().longValue()) {
				throw AbandonedEpochException.noEpoch(asOfEpoch.getEpoch(), v.getEpoch());
			}
			return v;
		} else {
			return this.history.getHead(branch);
		}
	}

	@Override
	public Set<String> getBranches() {
		return BranchInfo.extractBranchNames(this.history.getBranches());
	}

	@Override
	public IVersionHistory<ActivePivotVersion> getVersionHistory() {
		return this.history;
	}

	public ActivePivotBase getBase() {
		return this.base;
	}

	@Override
	public void setTransactionProperties(final Properties properties) {
		this.transactionProperties = properties;
	}

	public IActivePivotSchemaSelectionSession getSelectionSession() {
		return this.base.getSelectionSession();
	}

	@Override
	protected IActivePivotTransaction createNewTransaction() {
		// Each new transaction starts from the current latest version and receives whatever
		// properties were last set, which may be null.
		return new ActivePivotTransaction(this, this.latest, this.transactionProperties);
	}

	@Override
	protected ActivePivotVersion createVersion(final IEpoch epoch, final IActivePivotTransaction transaction) {
		return new ActivePivotVersion(
				epoch,
				this.base,
				this.queryManager,
				this.continuousQueryManager,
				this.getCube().getMostRecentVersion());
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		final IMultiVersionCube cube = getCube();
		if (cube != null) {
			return cube.compress(destroyOnly);
		} else {
			return TasksPerNumaNode.empty();
		}
	}

	@Override
	protected void beforeTransactionPrepareCommit(final IActivePivotTransaction transaction, final IEpoch epoch) {
		// Pending listener notifications are awaited before preparing a new commit, so
		// notifications never overlap with the next commit's preparation.
		base.getListenersManager().awaitNotificationAction();
		super.beforeTransactionPrepareCommit(transaction, epoch);
	}

	@Override
	public void rollback() {
		// The database versions attached to the latest version are cleared before the parent
		// rollback runs.
		latest.setAndMarkDatabaseVersions(null);
		super.rollback();
	}

	@Override
	public ActivePivotVersion commit(final IEpoch epoch) {
		// The transaction is fetched before commitTransaction so that its transaction info can
		// still be read once the commit has produced the new version.
		final IActivePivotTransaction transaction = getOrCreateTransaction();
		assertCanCommitTransaction(epoch);

		final ActivePivotVersion version = commitTransaction(epoch);
		// The version is recorded in history before heads are read, so the heads handed to
		// listeners include this commit.
		this.history.record(version);

		final IActivePivotTransactionInfo info = transaction.getTransactionInfo();
		final String branch = version.getEpoch().getBranch();
		Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads = this.history.getHeads();
		// For a shadow epoch the head in the recorded history is replaced in a copy by the shadow
		// version. The history map itself is not modified.
		if (version.getEpoch().isShadow()) {
			final IHeadInfo<? extends IActivePivotVersion> hInfo = heads.get(branch);

			final Map<String, IHeadInfo<? extends IActivePivotVersion>> fixedHeads = new HashMap<>(heads);
			// Replace the head info with one containing the shadow version epoch.
			fixedHeads.put(branch, new HeadInfo<>(version, hInfo.getParentBranch()));
			heads = fixedHeads;
		}
		info.setHeads(branch, heads);
		// Listeners are notified before the epoch manager is told the commit is complete.
		base.getListenersManager().notifyListeners(info);

		// Inform the epoch manager that the commit of this epoch is complete.
		this.history.onCommit(version.getEpoch());

		return version;
	}

	@Override
	protected void afterTransactionPrepareCommit(final IActivePivotTransaction transaction, final IEpoch epoch) {
		super.afterTransactionPrepareCommit(transaction, epoch);
		// From here on this pivot uses the base built by the transaction. The cast requires the
		// transaction to be an ActivePivotTransaction.
		setBaseFromTransaction(transaction);
	}

	/**
	 * Update {@link #base} using the one of the given transaction.
	 *
	 * @param transaction the transaction
	 */
	protected void setBaseFromTransaction(final IActivePivotTransaction transaction) {
		this.base = ((ActivePivotTransaction) transaction).base;
	}

	/**
	 * Assertion run before committing a transaction.
	 *
	 * @param epoch the epoch of the transaction to commit
	 */
	protected void assertCanCommitTransaction(final IEpoch epoch) {
		assert epoch != null : "Cannot commit at a null epoch";

		final IInternalDatabaseVersion dv = this.latest.retrieveMatchingDatabase();
		// The database version of the latest pivot version must be strictly below the commit epoch
		if (this.base.getSelectionSession() != null && dv.getEpochId() >= epoch.getId()) {
			final String message =
					"The version of the database to inject in our previous active pivot version should be strictly below the one "
							+ "of our current commit. transaction's database epoch= "
							+ dv.getEpochId()
							+ ", commit epoch="
							+ epoch.getId();

			// A conflict is fatal unless the latest version is still the initial one (epoch 0).
			// Then an equal epoch passes silently and a newer database epoch is only logged.
			// Example: database at 5 and commit at 5 throws if latest is at 3, and passes silently
			// if latest is at 0.
			if (this.latest.getEpochId() != 0L) {
				throw new IllegalStateException(message);
			} else if (dv.getEpochId() != epoch.getId()) {
				LOGGER.warning(message);
			}
		}
	}

	/**
	 * Commits the transaction. A new active pivot version has been created.
	 *
	 * @param epoch the epoch to use for the commit
	 *
	 * @return the new active pivot version
	 */
	protected ActivePivotVersion commitTransaction(final IEpoch epoch) {
		return super.commit(epoch);
	}

	@Override
	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return this.base.getListenersManager().getListeners();
	}

	@Override
	public void awaitNotifications() {
		this.getMostRecentVersion().awaitNotifications();
	}

	@Override
	public void awaitNotifications(final long millis) throws TimeoutException {
		this.getMostRecentVersion().awaitNotifications(millis);
	}

	@Override
	public String getId() {
		return this.base.getId();
	}

	@Override
	public IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine() {
		return this.continuousQueryManager.getAggregatesQueryEngine();
	}

	@Override
	public IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine() {
		return this.continuousQueryManager.getDrillthroughQueryEngine();
	}

	@Override
	public IMissingLocationsSolver getMissingLocationsSolver() {
		return this.queryManager.getMissingLocationsSolver();
	}

	@Override
	public IActivePivotVersion rebuild(final CancellableCountedCompleter<?> completer) {
		// The pending count is raised before forking, so the caller's completer cannot complete
		// until RebuildAction does. The rebuilt result is reported through the completer, not
		// through the return value.
		completer.addToPendingCount(1);
		new RebuildAction(completer).fork();
		return null;
	}

	@Override
	public void rewriteMultiVersion(final PivotMultiVersionRewriteContext context) {
		this.base = context.getRewrittenBase(this.base);
		// Heads are rewritten and then sorted by ascending epoch id, so the new history records
		// versions in epoch order.
		final List<ActivePivotVersion> oldHeads = this.history.getHeads().values()
				.stream()
				.map(IHeadInfo::getVersion)
				.collect(Collectors.toList());
		final List<ActivePivotVersion> newHeads = oldHeads
				.stream()
				.map(context::getRewrittenVersion)
				.sorted(Comparator.comparingLong(IVersion::getEpochId))
				.collect(Collectors.toList());

		// The old history is released from the epoch manager before a replacement is created for
		// this same pivot.
		this.epochManager.releaseHistory(this.getVersionHistory().getMultiVersionId());

		final IVersionHistory<ActivePivotVersion> newHistory = this.createHistory();
		// All heads are recorded before any epoch is marked committed.
		newHeads.forEach(newHistory::record);
		newHeads.stream().map(IVersion::getEpoch).forEach(newHistory::onCommit);
		this.history = newHistory;

		this.latest = context.getRewrittenVersion(this.latest);
	}

	@Override
	public String getType() {
		return "ActivePivot";
	}

	@Override
	public void init(final Properties props) throws AgentException {
		// The version is set as latest before being recorded in history.
		this.setLatest(initFirstVersion(props));
		// Record this version in history.
		this.history.record(this.latest);
	}

	/**
	 * Initializes this instance as well as the {@link ActivePivotVersion} correspond to the
	 * {@link Epoch#INITIAL_EPOCH} epoch.
	 *
	 * @param props the properties of the pivot, may be null
	 * @return the created version
	 * @throws AgentException if the initialization fails
	 */
	protected ActivePivotVersion initFirstVersion(final Properties props) throws AgentException {
		// A one-element array carries the created version out of the lambda, since locals captured
		// by a lambda must be effectively final.
		final ActivePivotVersion[] versionRef = new ActivePivotVersion[1];
		this.base.status.transitionState((from, to) -> {
			// Null properties are replaced by an empty Properties instance.
			getMetadata().setProperties(props == null ? new Properties() : props);
			versionRef[0] = doInit();
		}, IAgent.State.INIT, IAgent.State.NONE);
		return versionRef[0];
	}

	/** Initializes this instance. */
	protected ActivePivotVersion doInit() throws AgentException {
		// Any failure during initialization is wrapped into an AgentException that carries this
		// pivot's id.
		try {
			this.base.initializeSharedContexts();
			this.base.initializeCube(null);

			return this.initializeFirstVersion();

		} catch (final Exception e) {
			throw new AgentException(
					e,
					"The ActivePivot s instance {0} was unable to properly initialize itself with the given parameters.",
					this.getId());
		}
	}

	/**
	 * Creates the first version with {@link Epoch#INITIAL_EPOCH}.
	 *
	 * @return the created version
	 */
	private ActivePivotVersion initializeFirstVersion() {
		final ActivePivotVersion newV = this.createVersion(Epoch.INITIAL_EPOCH, null);
		// The initial-epoch version is marked as the oldest version.
		newV.markAsOldestVersion();
		return newV;
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public ICompositeActivePivotTransactionInfo createCompositeTransactionInfo() {
		return new CompositeActivePivotTransactionInfo(this);
	}

	@Override
	public Properties getProperties() {
		return this.base.getProperties();
	}

	@Override
	public IAgent.State getStatus() {
		return this.base.getStatus();
	}

	@Override
	public void start() throws AgentException {
		this.base.start();
	}

	@Override
	public void pause() throws AgentException {
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + " cannot be paused/resumed.");
	}

	@Override
	public void resume() throws AgentException {
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + " cannot be paused/resumed.");
	}

	@Override
	public void stop() throws AgentException {
		// Wait for pending notifications
		try {
			// The stop order matters. Notifications are drained first, and a timeout aborts stop
			// before anything is shut down. Then pools settle, caches are discarded, continuous
			// queries stop, the base stops, and finally the history is released.
			this.awaitNotifications(PivotMetadata.STOP_WAIT_DURATION);
		} catch (final TimeoutException e) {
			throw new AgentException(e);
		}
		awaitThreadPoolsQuiescence();
		// Evict the caches of all versions
		discardCacheAndWait();
		// Stop the continuous queries
		this.continuousQueryManager.stop();
		// Stop the base
		this.base.stop();
		final IEpochManager epochManager = this.getEpochManager();
		if (null != epochManager) {
			epochManager.releaseHistory(this.getVersionHistory().getMultiVersionId());
		}
	}

	@Override
	protected void notifyChangeOfLatest(
			final IActivePivotTransaction transaction,
			final ActivePivotVersion currentLatest,
			final ActivePivotVersion newLatest) {
		// Shadow commits leave the caches of the branch head untouched.
		if (newLatest.getEpoch().isShadow()) {
			// Nothing to do for a shadow commit
			return;
		}

		final ActivePivotVersion previousHead;
		try {
			// The head found in history for the new version's branch has its cache discarded. A
			// branch unknown to the history is ignored.
			previousHead = this.history.getHead(newLatest.getEpoch().getBranch());
		} catch (final UnknownBranchException e) {
			// No branch with that name, do nothing that case
			return;
		}
		if (previousHead != null) {
			previousHead.discardCache();
		}
	}

	/**
	 * Discards the caches of all the versions in the history and waits for the operation to end.
	 */
	private void discardCacheAndWait() {
		final List<CompletableFuture<Void>> futureDiscards = new ArrayList<>();
		this.history.forEachVersion(version -> futureDiscards.add(version.discardCacheAsync()));

		try {
			// Every version's discard is awaited. On interrupt the interrupt flag is restored
			// before rethrowing.
			CompletableFuture.allOf(futureDiscards.toArray(CompletableFuture[]::new)).get();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException(e);
		} catch (final ExecutionException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Waits for the quiescence of the thread pools used by ActivePivot, and logs if some of them are still active.
	 */
	private void awaitThreadPoolsQuiescence() {
		boolean quiescentPools = true;

		// Each pool gets up to 2 seconds. The compound &= always evaluates its right side, so
		// every pool is still waited on after one fails. Example: 4 pool pairs give at most
		// (4×2+1)×2 = 18 seconds.
		for (int i = 0; i < QFSPools.getPoolCount(); i++) {
			quiescentPools &= QFSPools.getMixedWorkloadPool(i)
					.getTransactionPool()
					.awaitQuiescence(2L, TimeUnit.SECONDS);
			quiescentPools &= QFSPools.getMixedWorkloadPool(i)
					.getQueryPool()
					.awaitQuiescence(2L, TimeUnit.SECONDS);
		}
		quiescentPools &= ForkJoinPool.commonPool().awaitQuiescence(2L, TimeUnit.SECONDS);
		// A pool that never settles is only logged. Stopping continues.
		if (!quiescentPools) {
			LOGGER.severe(
					"Some worker threads are still active on ThreadPools used by ActivePivot while closing a pivot instance. The termination operation may fail.");
		}
	}

	@Override
	public <ResultT> ResultT execute(final IQuery<ResultT> query) throws UnsupportedQueryException, QueryException {
		return this.getHead().execute(query);
	}

	/**
	 * @return the cube held by this {@link MultiVersionActivePivot}
	 */
	protected IMultiVersionCube getCube() {
		return this.base.getCube();
	}

	/**
	 * @return the metadata of the base of this {@link MultiVersionActivePivot}
	 */
	protected PivotMetadata getMetadata() {
		return this.base.metadata;
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		return this.getCube().getHierarchies();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return this.base.getDescription();
	}

	@Override
	public IActivePivotContext getContext() {
		return this.base.getContext();
	}

	@Override
	public Set<String> getSupportedQueries() {
		return this.queryManager.getSupportedQueries();
	}

	@Override
	public <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
			final String queryName,
			final IQuery<ResultT> query,
			final Properties properties,
			final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
			final Predicate<Object> structureEqualityCheck) throws QueryException {
		final ActivePivotBase base = this.base;
		// The query is registered only if the predicate accepts the current base. Otherwise null
		// is returned and nothing is registered.
		if (!structureEqualityCheck.test(base)) {
			return null;
		}
		return this.continuousQueryManager.registerContinuousQuery(
				queryName,
				query,
				properties,
				listeners,
				this.base.context);
	}

	@Override
	public Set<String> registeredContinuousQueryNames() {
		return this.continuousQueryManager.registeredContinuousQueryNames();
	}

	@Override
	public IContinuousQuery<?, ?> getContinuousQuery(final String queryName) {
		return this.continuousQueryManager.getContinuousQuery(queryName);
	}

	@Override
	public void unregisterContinuousQuery(final String queryName) {
		this.continuousQueryManager.unregisterContinuousQuery(queryName);
	}

	@Override
	public void unregisterAllContinuousQueries() {
		this.continuousQueryManager.unregisterAllContinuousQueries();
	}

	/**
	 * Forwards the task to the {@link ActivePivotQueryManager}
	 *
	 * @return {@link ActivePivotQueryManager#checkExpiredQueryExecutionTasks()}
	 */
	protected long checkExpiredQueryExecutionTasks() {
		return this.queryManager.checkExpiredQueryExecutionTasks();
	}

	/**
	 * Kill all enqueued queries on the cube,
	 */
	public void killEnqueuedQueries() {
		LOGGER.log(Level.INFO, "Cancelling or unscheduling all queries in cube " + this.getId());
		this.queryManager.killTopQueries();
	}

	/**
	 * @return a description of the queries currently running
	 */
	public String getRunningQueries() {
		return this.queryManager.getRunningQueries();
	}

	public void killRunningQuery(final long epochId, final long queryId) {
		this.queryManager.killRunningQuery(epochId, queryId);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [id=");
		builder.append(this.getId());
		builder.append(']');
		return builder.toString();
	}

	public void enableExecutionPlanningPrint() {
		base.getQueryPlanMonitoring().enableExecutionPlanningPrintFull();
	}

	public void disableExecutionPlanningPrint() {
		base.getQueryPlanMonitoring().disableExecutionPlanningPrint();
	}

	public void enableExecutionTimingPrint() {
		base.getQueryPlanMonitoring().enableExecutionTimingPrintFull();
	}

	public void disableExecutionTimingPrint() {
		base.getQueryPlanMonitoring().disableExecutionTimingPrint();
	}

	public void enableQueryPlanSummary() {
		base.getQueryPlanMonitoring().enableQueryPlanSummary();
	}

	public void disableQueryPlanSummary() {
		base.getQueryPlanMonitoring().disableQueryPlanSummary();
	}

	public void enableQueryPlanCycleDetection() {
		base.getQueryPlanMonitoring().enableQueryPlanCycleDetection();
	}

	public void disableQueryPlanCycleDetection() {
		base.getQueryPlanMonitoring().disableQueryPlanCycleDetection();
	}

	public boolean executionPlanPrint() {
		return base.getQueryPlanMonitoring().hasExecutionPlanningPrintEnabled();
	}

	public boolean executionTimingPrint() {
		return base.getQueryPlanMonitoring().hasExecutionTimingPrintEnabled();
	}

	public boolean queryPlanSummary() {
		return base.getQueryPlanMonitoring().hasQueryPlanSummaryEnabled();
	}

	public boolean detectCyclesInQueryPlan() {
		return base.getQueryPlanMonitoring().detectCyclesInQueryPlan();
	}

	/**
	 * @return the latest time at which there was activity on this pivot.
	 */
	@Override
	public long getLastActivityTime() {
		// Any registered continuous query counts as activity at the current time. Otherwise the
		// last query start time is returned.
		if (!this.continuousQueryManager.getAggregatesQueryEngine().isEmpty()) {
			// There is active continuous queries
			return this.clock.currentTimeMillis();
		} else if (!this.continuousQueryManager.getDrillthroughQueryEngine().isEmpty()) {
			// There is active continuous queries
			return this.clock.currentTimeMillis();
		} else {
			// Return the latest query start time.
			return this.queryManager.getLastQueryStartTime();
		}
	}

	/**
	 * Retrieve memory statistics of the multiversion active pivot.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.getMostRecentVersion().getMemoryStatistic();
	}

	/**
	 * Initialize the meters used for the monitoring of the multiversion active pivot.
	 */
	@Override
	public void initializeMeters() {
		Metrics.globalRegistry.gauge("pivot_current_epoch", Tags.of("pivotId", this.getId()), this,
				MultiVersionActivePivot::getLatestEpoch);
		Metrics.globalRegistry.gauge("pivot_oldest_epoch", Tags.of("pivotId", this.getId()), this,
				MultiVersionActivePivot::getOldestEpoch);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public ActivePivotStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();

		final ActivePivotBase myBase = this.base;
		// The base or its cube may be null, for example before initialization, so the aggregate
		// provider child is then omitted.
		if (myBase != null && myBase.cube != null) {
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder =
					myBase.cube.getAggregateProvider();
			if (aggregateProviderHolder != null) {
				children.put("AggregateProvider", aggregateProviderHolder);
			}
		}

		children.put("QueryManager", queryManager);
		children.put("ContinuousQueryEngine", this.continuousQueryManager.getAggregatesQueryEngine());
		children.put("AggregatesCache", aggregatesCacheMonitoring);
		children.put("QueryPlan", this.base.getQueryPlanMonitoring());
		return children;
	}

	/**
	 * @return the latest epoch
	 */
	public long getLatestEpoch() {
		return this.getMostRecentVersion().getEpochId();
	}

	/**
	 * @return the oldest maintained epoch
	 */
	public long getOldestEpoch() {
		return this.history.getOldestEpoch();
	}

	/** Sets the new time limit to force queries executions. */
	public void setQueriesTimeLimit(final int queriesTimeLimit) {
		this.base.setQueriesTimeLimit(queriesTimeLimit);
	}

	/**
	 * Logs the "topK" computation time of the database hierarchies and returns a string with the hierarchies and
	 * their time
	 *
	 * @param topK number of hierarchies to log, 0 to deactivate
	 * @return a string with the hierarchies and their time
	 */
	public String printHierachyTransactionTimes(final int topK) {
		// This method requires the cube to be a MultiVersionCube. Any other implementation raises
		// ClassCastException.
		return ((MultiVersionCube) this.getCube()).logTimings(topK);
	}

	/**
	 * @return the range sharing limit of the aggregate provider
	 */
	public int getRangeSharingLimit() {
		return this.base.getCube().getAggregateProvider().getBase().getRangeSharingLimit();
	}

	/**
	 * Sets the range sharing limit in the aggregate provider.
	 *
	 * @param limit the new range sharing limit
	 */
	public void setRangeSharingLimit(final int limit) {
		this.base.getCube().getAggregateProvider().getBase().setRangeSharingLimit(limit);
	}

	@Override
	public IBranchPermissionsManager getBranchPermissionsManager() {
		return this.branchPermissionsManager;
	}

	@Override
	public void rewriteEpochs(final IPivotVersionTreeRewriting.IPivotVersionRewriteContext context) {
		// This follows the same steps as rewriteMultiVersion, except that the base is kept and
		// latest goes through setLatest.
		final List<ActivePivotVersion> oldHeads =
				this.history.getHeads().values().stream().map(IHeadInfo::getVersion).collect(
						Collectors.toList());
		final List<ActivePivotVersion> newHeads = oldHeads
				.stream()
				.map(context::getRewrittenVersion)
				.sorted(Comparator.comparingLong(IVersion::getEpochId))
				.collect(Collectors.toList());

		// The old history is released before createHistory registers a new one with the epoch
		// manager.
		this.epochManager.releaseHistory(this.getVersionHistory().getMultiVersionId());
		final IVersionHistory<ActivePivotVersion> newHistory = this.createHistory();
		newHeads.forEach(newHistory::record);
		newHeads.stream().map(IVersion::getEpoch).forEach(newHistory::onCommit);
		this.history = newHistory;

		this.setLatest(context.getRewrittenVersion(this.latest));
	}

	public BaseRewriteContext registerAllBases() {
		final BaseRewriteContext context = new BaseRewriteContext();
		// Only bases reachable from the head of the context's branch are registered.
		this.getHead().registerUnderlyingBases(context::registerBase);
		return context;
	}

	/**
	 * @return the clock
	 */
	ITimeSupplier getClock() {
		return this.clock;
	}

	/**
	 * {@link CountedCompleter} in charge of rebuilding the aggregate provider and the continuous query engine.
	 */
	protected class RebuildAction extends CancellableCountedCompleter<Void> {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		public RebuildAction(final CountedCompleter<?> completer) {
			super(completer);
		}

		@Override
		protected void computeSafely() throws Throwable {
			final ActivePivotBase base = MultiVersionActivePivot.this.getBase();
			final IMultiVersionAggregateProviderHolder provider = base.getCube().getAggregateProvider();
			// The lock is acquired here but released only in the completion callbacks. It
			// therefore stays held while forked subtasks of this completer run, and is released on
			// both the regular and the exceptional path.
			base.rebuildLock.acquire();
			if (provider instanceof IRebuildable) {
				final Object result = ((IRebuildable) provider).rebuild(this);
				// A non-null result means this provider was not rebuilt through this completer.
				// Only a warning is logged, and the continuous query engine is still rebuilt
				// below.
				if (result != null) {
					LOGGER.log(Level.WARNING, "Rebuild operation is not supported for the case "
							+ "when CubeVersion"
							+ "contains directly a "
							+ provider.getClass().getSimpleName());
				}
			}

			MultiVersionActivePivot.this.continuousQueryManager.getAggregatesQueryEngine().rebuild(this);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			MultiVersionActivePivot.this.getBase().rebuildLock.release();
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			// The lock is released before delegating, so the release does not depend on the
			// parent's exceptional handling.
			MultiVersionActivePivot.this.getBase().rebuildLock.release();
			return super.onExceptionalCompletion(ex, caller);
		}

	}

	/**
	 * Default implementation of {@link IEpochManager.IVersionLifecycleHandler} used by
	 * {@link MultiVersionActivePivot}.
	 */
	protected static final class ActivePivotVersionLifecycleHandler
			implements
				IEpochManager.IVersionLifecycleHandler<ActivePivotVersion> {

		@Override
		public void afterRelease(final ActivePivotVersion releasedVersion) {
			releasedVersion.afterRelease();
		}

		@Override
		public void onDiscard(final ActivePivotVersion discardedVersion) {
			discardedVersion.onDiscard();
		}
	}
}
