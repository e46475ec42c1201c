package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.column.impl.LazyChunkedColumn;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.CompleterUtil;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.CellSetWithPlans;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IQueriesResultLimit;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.impl.QueriesResultLimit;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilterUtil;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.RetrievalException;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.EmptyExternalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.ExternalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PlanningGraph;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.AAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ADatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.AExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.DatastoreRetrievalResultHolder;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExecutionGraphExporter;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExecutionGraphPrinter;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.NoOpExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.PlanningGraphExecutionPlanner;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.QueryPlan;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.RangeSharingLinearPostProcessorAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.RangeSharingPrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.RetrievalResultHolder;
import com.syvirel.biz.pivot.query.impl.QueryCache;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ActivePivotAggregatesRetriever implements IInternalActivePivotAggreggatesRetriever {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(ActivePivotAggregatesRetriever.class.getName());

	/** The default chunk size of the external columns. */
	public static final int DEFAULT_CHUNK_SIZE = 64;
	/** The pivot serviced by this engine */
	protected final ActivePivotVersion pivot;
	/** Engine context */
	protected final IContextSnapshot contextValues;
	/** Query cache holder */
	protected final IQueryCache queryCache;
	/** The default measures provider of this retriever */
	protected final IMeasuresProvider defaultMeasuresProvider;
	/** The global aggregate provider version of the pivot.*/
	protected final IGlobalAggregateProviderVersion fullProvider;
	/** The active partial providers and their version (indexed by the provider). */
	protected final Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> partialProviders;
	/** The strategy to choose which provider to use in case of partial aggregate provider.*/
	protected final IPartialProviderSelector partialProviderSelector;
	/** The execution contexts for this engine, indexed by data holder then cube filter.*/
	protected final Map<IGlobalAggregateProviderVersion, Map<ICubeFilter, IAggregateProviderExecutionContext>> executionContexts;
	/** The behavior when a missed prefetch occurs during execution */
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;
	/** The identity mapping of the fact selection fields, used to map partitions between partitionings. */
	protected final TIntIntMap partitioningFieldsIdentityMapping;

	/** All the planned execution plans (indexed by their specific Key) */
	protected final Map<ExecutionPlanKey, ExecutionPlan> executionPlans = new HashMap<>();

	/** The top-level execution plans, indexed by measures provider */
	protected final Map<IMeasuresProvider, ExecutionPlan> topLevelExecutionPlans = new HashMap<>();
	/** Whether this retriever will be used for continuous query */
	protected final boolean isContinuous;

	/** whether the planning and execution plans should be printed */
	protected final boolean executionPlanPrint;
	/** whether the timings of executions should be printed */
	protected final boolean executionTimingPrint;
	/** whether the query plan should be exported */
	protected final boolean queryPlanExport;

	/** To activate the Export of the query plan summary */
	protected final boolean queryPlanSummary;

	/** checks if there is a cycle during query planning */
	protected final boolean cycleDetection;

	/** Is the underlying pivot empty? */
	protected boolean pivotIsEmpty;

	/**
	 * The {@link CancellableCountedCompleter} which runs the execution of the planned retrievals.
	 * It is null while planning.
	 */
	protected volatile ExecutionCompleter executionCompleter = null;

	protected final String name;
	protected final int rangeSharingLimit;
	/** Metrics at the retriever level (planning, ...) */
	protected final Statistics stats = new Statistics();

	/**
	 * Map points location resulting of a <code>ICellSetRequest</code> to a translated <code>ScopedPointLocation</code>
	 * Multiple location can be mapped to the same scoped point location. (e.g. This is the case when filters are added)
	 */
	protected final Map<ILocation, IScopeLocation> locationsToScope = new HashMap<>();

	/** The planning graph of this retriever. */
	protected final PlanningGraph planningGraph;
	/** The tracker supplier used by this retriever */
	protected Supplier<IRetrievalResultTracker> trackerSupplier;
	/** The generated query plan if the query plan export is activated. */
	protected IQueryPlan queryPlan;

	/** Whether input in the execution phase should be checked or not */
	protected final boolean executeChecksOnUsages;

	// Dictionary storing the EXTERNAL prefetch requests
	protected final IWritableDictionary<DatabasePrefetchRequest> externalRequests = new Dictionary<>();
	// Column storing the EXTERNAL retrieval tasks, indexed by their PrefetchRequest
	protected final IColumn<AExternalDatabaseRetrieval[]> externalRetrievals = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	// Column storing the results of the EXTERNAL retrieval tasks, indexed by their PrefetchRequest
	protected final IColumn<DatastoreRetrievalResultHolder> externalResults = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	/** Store the store id associated with the highest value of the partition */
	protected final Map<String, Integer> maxStorePartitionIds = new HashMap<>();


	public ActivePivotAggregatesRetriever(String name, ActivePivotVersion pivot, IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider) {
		this(name, pivot, contextSnapshot, measuresProvider, false);
	}

	@SuppressWarnings("unchecked")
	public ActivePivotAggregatesRetriever(String name, ActivePivotVersion pivot, IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider, boolean isContinuous) {
		this.name = name;
		this.pivot = pivot;
		this.contextValues = contextSnapshot;
		this.queryCache = pivot.getContext().get(IQueryCache.class);
		// Cache the measure provider
		this.defaultMeasuresProvider = measuresProvider;
		// Is the run for a continuous query
		this.isContinuous = isContinuous;

		// The emptiness check is taken once, at construction. Prefetch and planning stay skipped
		// for the life of this retriever.
		this.pivotIsEmpty = this.pivot.isEmpty(true);
		this.executeChecksOnUsages = PropertyRegistry.getBoolean(IxdaRoProperty.QUERY_EXECUTION_USAGE_CHECKS, false);

		var resultLimit = ContextUtils.tryGetContext(pivot.getContext(), IQueriesResultLimit.class); // resultLimit can be null at that point
		// A missing result limit falls back to the default limit.
		var tracker = QueriesResultLimit.intoTracker(resultLimit == null ? QueriesResultLimit.defaultLimit() : resultLimit);
		// Each call of the supplier spawns a new tracker from the single tracker built here.
		this.trackerSupplier = tracker::spawn;

		final var queryMonitoring = ContextUtils.tryGetContext(pivot.getContext(), IQueryMonitoring.class); // queryMonitoring can be null at that point
		final var pivotMonitoring = pivot.getQueryPlanMonitoring();
		this.executionPlanPrint = pivotMonitoring.hasExecutionPlanningPrintEnabled() || (null != queryMonitoring && queryMonitoring.executionPlanPrint());
		this.executionTimingPrint = pivotMonitoring.hasExecutionTimingPrintEnabled() || (null != queryMonitoring && queryMonitoring.executionTimingPrint());
		this.queryPlanExport = null != queryMonitoring && queryMonitoring.queryPlanExport();
		this.queryPlanSummary = pivotMonitoring.hasQueryPlanSummaryEnabled() || (null != queryMonitoring && queryMonitoring.queryPlanSummary());
		this.cycleDetection = pivotMonitoring.detectCyclesInQueryPlan() || (null != queryMonitoring && queryMonitoring.queryPlanCycleDetection());

		// Cache the providers
		final IAggregateProviderHolderVersion aggregateProviderHolder = pivot.getAggregateProviderHolder();
		this.rangeSharingLimit = pivot.getBase().getCube().getAggregateProvider().getBase().getRangeSharingLimit();
		this.fullProvider = aggregateProviderHolder.getFallbackProvider();
		this.partialProviders = aggregateProviderHolder.getPartialProvidersMap();
		this.partialProviderSelector = aggregateProviderHolder.getPartialProviderSelector();
		// The initial capacity allows one entry for the full provider plus one per partial
		// provider.
		this.executionContexts = new HashMap<>(1 + partialProviders.size());

		// Create the identity mapping necessary to register the partitioning fields in the execution plan
		this.partitioningFieldsIdentityMapping = this.createIdentityMapping();

		// Resolve the missed prefetch behavior, first from the query cache, then from the context
		final IActivePivotContext context = this.fullProvider.getContext(); // this is the context of the data holder
		// This local reads the query cache of the full provider's context, not the field set from
		// the pivot context above.
		final IQueryCache queryCache = context.get(IQueryCache.class);
		IMissedPrefetchBehavior behaviorValue = (IMissedPrefetchBehavior) queryCache.get(IMissedPrefetchBehavior.class);

		if (behaviorValue == null) {
			behaviorValue = ContextUtils.tryGetContext(context, IMissedPrefetchBehavior.class);
			if (behaviorValue != null) {
				// Cache the behavior found in the context.
				queryCache.put(IMissedPrefetchBehavior.class, behaviorValue);
			}
		}

		// If neither the cache nor the context gives a behavior, DEFAULT_BEHAVIOR is used.
		this.missedPrefetchBehavior = (behaviorValue != null) ? behaviorValue.getBehavior() : IMissedPrefetchBehavior.DEFAULT_BEHAVIOR;

		this.planningGraph = createGraph(cycleDetection);
	}

	@Override
	public Future<ICellSet> retrieveAggregatesAsync(CountedCompleter<?> completer, Collection<ILocation> locations, Collection<String> measures) {
		Future<ICellSet> future;
		// Invalid locations are dropped first. The task is registered as a child of the completer
		// before compute runs it in the calling thread.
		RetrieveAggregatesTask retrievalTask = new RetrieveAggregatesTask(completer,
				extractValidLocations(locations, getHierarchicalMapping()), measures);
		CancellableCountedCompleterWithChildren.addChild(completer, retrievalTask);
		retrievalTask.compute();
		future = retrievalTask;

		return future;
	}

	@Override
	public IInternalScopedAggregatesRetrievalResult getResults(IMeasuresProvider measuresProvider, Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		return getScopedResults(retrievals, measuresProvider, PartitioningSnapshot.NONE, 0, null);
	}

	/**
	 * Returns the results associated with the given {@code retrievals} and related to the partition {@code partition} of the provided {@code partitioning}.
	 *
	 * @param retrievalDescriptions the list of retrieval descriptions
	 * @param measuresProvider measures provider used to retrieve the values
	 * @param partitioning partitioning from previous {@code partition} parameter
	 * @param partition a partition id for the given {@code partitioning} snapshot, indicating that only the results related to this partition should be retrieved
	 * @param missingRetrievals the descriptions not found by this query (it's null if the caller of this function
	 * has already been prefetched this {@code retrievalDescriptions}), each element could not be null
	 * @return the results of the given {@code retrieval}
	 */
	public ScopedAggregatesRetrievalResult getScopedResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions, IMeasuresProvider measuresProvider, IPartitioningSnapshot partitioning, int partition, List<IAggregatesRetrievalDescription> missingRetrievals) {
		return ScopedAggregatesRetrievalResult.getResults(
			retrievalDescriptions,
			filter -> location -> measures -> {
				// The list of missing measures is built only when the caller asked for missing
				// retrievals. A location with at least one unresolved measure yields one
				// description holding just those measures.
				List<IMeasureMember> missingMeasures = (missingRetrievals != null) ? new ArrayList<>() : null;
				IAggregatesRetrievalResult locResult = getResult(location, measures, filter, measuresProvider, partitioning, partition, missingMeasures);
				if (missingMeasures != null && !missingMeasures.isEmpty()) {
					missingRetrievals.add(new AggregatesRetrievalDescription(location, filter, missingMeasures));
				}
				return locResult;
			}
		);
	}

	/**
	 * Returns the result of a given retrieval at the given {@code location} with the given {@code filter}.
	 *
	 * @param location the given location
	 * @param measures the given measures
	 * @param filter the given filter
	 * @param measuresProvider the provider used to resolve measures
	 * @param partitioning partitioning from previous {@code partition} parameter
	 * @param partition a partition id for the given {@code partitioning} snapshot, indicating that only the results related to this partition should be retrieved
	 * @return the results of the given {@code retrieval}
	 */
	public IAggregatesRetrievalResult getResult(ILocation location, Collection<? extends IMeasureMember> measures, ICubeFilter filter, IMeasuresProvider measuresProvider, IPartitioningSnapshot partitioning, int partition, List<IMeasureMember> missingMeasures) {
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = getExecutionPlans(partitioning, measures, filter, measuresProvider);
		IInternalAggregatesRetrievalResult fullResult = null;
		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			ExecutionPlan plan = entry.getKey();
			Collection<? extends IMeasureMember> planMeasures = entry.getValue();

			// A null plan means nothing was planned for this key. Its measures are reported as
			// missing when a list is given, and otherwise they are skipped.
			if (plan == null) {
				if (missingMeasures != null) {
					missingMeasures.addAll(planMeasures);
				}
				continue;
			}

			IInternalAggregatesRetrievalResult planResult = plan.getFullResult(location, partition, planMeasures, missingMeasures);
			if (planResult != null) {
				if (fullResult == null) {
					// Each plan result is first restricted to the measures assigned to that plan,
					// so a measure present in both plans comes only from the plan it was assigned
					// to. Merging copies, so the plan results themselves stay unchanged.
					fullResult = planResult.restrictToMeasures(planMeasures);
				} else {
					fullResult = fullResult.mergeByCopying(planResult.restrictToMeasures(planMeasures));
				}
			}
		}

		if (fullResult == null) {
			return null;
		}

		// Ensure the result contains only the requested measures
		return fullResult.restrictToMeasures(measures);
	}

	@Override
	public ICellSet retrieveAggregates(Collection<ILocation> locations, Collection<String> measures) throws RetrievalException {

		RetrieveAggregatesTask retrievalTask = new RetrieveAggregatesTask(null, extractValidLocations(locations, getHierarchicalMapping()), measures);
		// Inside a fork/join pool the task runs in the current pool. Otherwise it is handed to the
		// common QFS pool and the caller waits for the result.
		if (ForkJoinTask.inForkJoinPool()) {
			return retrievalTask.invoke();
		} else {
			return QFSPools.commonPool().invoke(retrievalTask);
		}
	}

	@Override
	public void prefetch(IMeasuresProvider measuresProvider, Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
		if (this.pivotIsEmpty) {
			return;
		}

		// A null or empty collection plans nothing.
		if (retrievalDescriptions == null || retrievalDescriptions.isEmpty()) {
			return;
		}

		final long start = System.nanoTime();
		// Plan the retrievals
		this.planningGraph.planRetrievals(retrievalDescriptions, measuresProvider);

		// planningDuration accumulates whole milliseconds over calls, so a call shorter than one
		// millisecond adds 0.
		this.stats.planningDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	}

	public void prefetch(Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
		prefetch(defaultMeasuresProvider, retrievalDescriptions);
	}

	public Set<IAggregatesRetrievalDescription> prefetch(Collection<ILocation> locations, Collection<String> measures, ICubeFilter filter) {
		Set<IAggregatesRetrievalDescription> retrievals = AggregatesRetrievalDescription.toRetrievalsDescription(locations, measures, defaultMeasuresProvider, filter);
		prefetch(retrievals);
		return retrievals;
	}

	protected PlanningGraph createGraph(boolean detectCycles) {
		return new PlanningGraph(this, detectCycles);
	}

	/**
	 * This is an identity map over fact selection field positions, so position 5 maps to 5.
	 * registerRetrievals uses it to translate partition ids between partitionings of the same
	 * fields.
	 */
	protected TIntIntMap createIdentityMapping() {
		TIntIntMap identityMap = new QIntIntHashMap();
		Iterator<IFieldFromSelection> it = getHierarchicalMapping().getFactSelectionFields().iterator();

		while (it.hasNext()) {
			int idx = it.next().getPosition();
			identityMap.put(idx, idx);
		}

		return identityMap;
	}

	/**
	 * Gets an {@link IAggregateProviderExecutionContext} for the given provider
	 * and cube filter. If none was previously created, a new {@link IAggregateProviderExecutionContext}
	 * is created, which is only allowed during planning.
	 * The execution contexts must have been created prior to the call to
	 * {@link IAggregateProviderExecutionContext#asyncExec()}.
	 *
	 * @param provider The data holder responsible for the get
	 * @param filter The underlying cube filter of the data holder
	 * @param parentTask The root of the execution plan
	 * @return The AggregateProviderExecutionContext corresponding to the input.
	 */
	public IAggregateProviderExecutionContext getOrCreateExecutionContext(IGlobalAggregateProviderVersion provider, ICubeFilter filter, CancellableCountedCompleter<?> parentTask) {

		IAggregateProviderExecutionContext execContext = executionContexts.computeIfAbsent(provider, k -> {
			return new HashMap<>();
		}).get(filter);
		if (execContext == null) {
			// Every execution context must exist before execution starts, because
			// ExecutionCompleter calls asyncExec on each registered context a single time. Once
			// executionCompleter is set, creating a new context is therefore refused.
			if (executionCompleter != null) {
				throw new IllegalStateException("Cannot create an execution context outside of planning");
			}
			long start = System.nanoTime();
			execContext = provider.createExecutionContext(parentTask, filter);
			this.stats.execContextCreationDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			executionContexts.get(provider).put(filter, execContext);
		}

		return execContext;
	}

	/**
	 * Returns the {@link ExecutionPlan} associated with the given {@code partitioning} and {@code filter}.
	 * If it does not exist, a new {@link ExecutionPlan} is created and returned.
	 *
	 * @param partitioning the given partitioning
	 * @param filter the given filter
	 * @param measuresProvider measures provider used to resolve measures
	 * @return the execution plan of this retriever with the given partitioning and filter
	 */
	public ExecutionPlan getOrCreateExecutionPlan(IPartitioningSnapshot partitioning, ICubeFilter filter, IMeasuresProvider measuresProvider) {
		return getOrCreateExecutionPlan(partitioning, filter, measuresProvider, false);
	}

	/**
	 * Returns the {@link ExecutionPlan} associated with the given {@code partitioning} and {@code filter}.
	 * If it does not exist, a new {@link ExecutionPlan} is created and returned.
	 *
	 * @param partitioning the given partitioning
	 * @param filter the given filter
	 * @param measuresProvider measures provider used to resolve measures
	 * @param topLevel whether the plan is registered as the top-level plan of the measures provider
	 * @return the execution plan of this retriever with the given partitioning and filter
	 */
	@Override
	public ExecutionPlan getOrCreateExecutionPlan(IPartitioningSnapshot partitioning, ICubeFilter filter, IMeasuresProvider measuresProvider, boolean topLevel) {
		// Create or retrieve the cached execution plan
		ExecutionPlanKey planKey = new ExecutionPlanKey(partitioning, filter, measuresProvider);
		// Plans are shared per partitioning, cube filter and measures provider. The key turns a
		// null partitioning into NONE, so null and NONE find the same plan.
		ExecutionPlan foundPlan = executionPlans.computeIfAbsent(planKey, k -> new ExecutionPlan(this, k.partitioning, k.filter, k.measuresProvider));

		if (topLevel) {
			// Only the last plan registered as top-level for a measures provider is kept. The
			// top-level retrievals of these plans are what execution starts from and what
			// getNumPlannedRetrievals counts.
			topLevelExecutionPlans.put(measuresProvider, foundPlan);
		}

		return foundPlan;
	}

	/**
	 * Returns the {@link ExecutionPlan} associated with the given {@code partitioning} and {@code filter}.
	 *
	 * @param partitioning the given partitioning
	 * @param filter the given filter
	 * @return the execution plan of this retriever with the given partitioning and filter
	 */
	public ExecutionPlan getExecutionPlan(IPartitioningSnapshot partitioning, ICubeFilter filter, IMeasuresProvider measuresProvider) {
		return executionPlans.get(new ExecutionPlanKey(partitioning, filter, measuresProvider));
	}

	/**
	 * Returns all the planned {@link ExecutionPlan}s (indexed by their specific Key) of this retriever.
	 *
	 * @return the planned execution plans of this retriever, indexed by their key
	 */
	public Map<ExecutionPlanKey, ExecutionPlan> getExecutionPlans() {
		return executionPlans;
	}

	/**
	 * Returns the execution plans to use to retrieve the given {@code measures} at the given {@code partitioning} and {@code filter},
	 * if you want to retrieve a result using the given {@code measuresProvider}.
	 *
	 * @param partitioning the given partitioning of result to be retrieved
	 * @param measures the given measure of result to be retrieved
	 * @param filter the given filter of result to be retrieved
	 * @param measuresProvider measures provider used to resolve measures
	 * @return the map of execution plans and measure to retrieve from it in order to get a result
	 * associated with the given {@code measures} at the given {@code partitioning} and {@code filter}.
	 */
	public Map<ExecutionPlan, Collection<? extends IMeasureMember>> getExecutionPlans(IPartitioningSnapshot partitioning, Collection<? extends IMeasureMember> measures, ICubeFilter filter, IMeasuresProvider measuresProvider) {
		// Filter measures for shared/local ones
		Collection<IMeasureMember> sharedMeasures = new HashSet<>();
		Collection<IMeasureMember> additionalMeasures = new HashSet<>();
		for (IMeasureMember measure : measures) {
			boolean additional = measuresProvider.isAdditionalMeasure(measure.getName());
			if (additional) {
				additionalMeasures.add(measure);
			} else {
				sharedMeasures.add(measure);
			}
		}

		// Retrieve the results of the shared measures
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> result = new HashMap<>();
		if (!sharedMeasures.isEmpty()) {
			// Shared measures are read from the plan of the underlying provider, and additional
			// measures from the plan of this provider. Either lookup returns null when no plan
			// exists for the key.
			result.put(getExecutionPlan(partitioning, filter, measuresProvider.getUnderlying()), sharedMeasures);
		}

		// Retrieve the results of the local measures
		if (!additionalMeasures.isEmpty()) {
			result.put(getExecutionPlan(partitioning, filter, measuresProvider), additionalMeasures);
		}

		return result;
	}

	@Override
	public IContextSnapshot ensureContext() {
		final IContext contextToSet = pivot.getContext();
		// The snapshot is applied first, then the query cache is set, then access is restricted.
		// The returned previous snapshot is what restoreContext expects.
		final IContextSnapshot oldContext = contextToSet.apply(contextValues);

		contextToSet.set(IQueryCache.class, queryCache);
		contextToSet.restrictToLocalAccess();

		return oldContext;
	}

	@Override
	public void restoreContext(IContextSnapshot previousContext) {
		pivot.getContext().restore(previousContext);
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return fullProvider.getHierarchicalMapping();
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return defaultMeasuresProvider;
	}

	public int getNumPlannedExternalRetrievals() {
		int nbExternalRetrievals = 0;
		// This counts requests, not per-partition retrievals. A request split into 4 partitions
		// counts as 1.
		for (int i = 0; i < externalRetrievals.getCapacity(); ++i) {
			final AExternalDatabaseRetrieval[] externalRetrieval = externalRetrievals.read(i);
			if (externalRetrieval != null) {
				nbExternalRetrievals++;
			}
		}
		return nbExternalRetrievals;
	}

	/**
	 * Submit all the planned external tasks in the {@link QFSPools} and execute them.
	 */
	protected void executeAllExternals() {

		// Look over all the planned EXTERNAL retrievals
		int poolId = 0;
		for (int i = 0; i < externalRetrievals.getCapacity(); i++) {
			final AExternalDatabaseRetrieval[] retrievals = externalRetrievals.read(i);
			if (retrievals != null) {
				for (final AExternalDatabaseRetrieval retrieval : retrievals) {
					// The no-op request has nothing to fetch. Its empty results are written during
					// planning, so its retrievals are never submitted.
					if (retrieval.getRequest() != NoOpExternalDatabaseRetrieval.NOOP_REQUEST) {
						final IMixedWorkloadPool pool = QFSPools.getMixedWorkloadPool(poolId);
						QfsThreadPool.submitOrFork(pool.getQueryPool(), retrieval);
					}
				}

				// Request rows are spread round-robin over the mixed workload pools. With 2 pools,
				// the non-empty rows 0, 1 and 2 go to pools 0, 1 and 0. All partitions of one
				// request go to the same pool, and empty rows do not advance the counter.
				poolId = (poolId + 1) % QFSPools.getPoolCount();
			}
		}
	}

	@Override
	public int getNumPlannedRetrievals() {
		int numPlanned = 0;
		for (ExecutionPlan topPlan : topLevelExecutionPlans.values()) {
			numPlanned += topPlan.getNumPlannedRetrievals();
		}
		return numPlanned + getNumPlannedExternalRetrievals();
	}

	/**
	 * Takes a {@link Collection} of {@link ILocation} and clones it to return a new {@link Collection}
	 * with no invalid {@link ILocation}. If no invalid locations are found, the input {@link Collection}
	 * is returned without any modification.
	 *
	 * @param locations Collection of locations to extract the valid ones from
	 * @param mapping The pivot's {@link IHierarchicalMapping}
	 * @return A new {@link Collection} of locations that only contains valid ones.
	 */
	protected Collection<ILocation> extractValidLocations(Collection<ILocation> locations, IHierarchicalMapping mapping) {
		Collection<ILocation> invalidLocations = null;
		for (ILocation loc : locations) {
			if (!LocationUtil.isValid(loc, mapping)) {
				if (invalidLocations == null) {
					invalidLocations = new HashSet<ILocation>();
				}
				invalidLocations.add(loc);
			}
		}

		// The input is returned unchanged when every location is valid. Otherwise a new HashSet is
		// returned, which drops duplicates and order.
		if (invalidLocations == null) {
			return locations;
		}

		Collection<ILocation> validLocations = new HashSet<>(locations);
		validLocations.removeAll(invalidLocations);
		return validLocations;
	}

	@Override
	public void completePlanning(CancellableCountedCompleter<?> completer) {
		// Any existing execution plan is taken as proof that planning was already completed, so
		// planning can be completed only once.
		if (!this.executionPlans.isEmpty()) {
			throw new IllegalStateException("The planning has already been finalized");
		}

		// The given completer serves both as the root and as the single parent.
		doCompletePlanning(completer, new CancellableCountedCompleter<?>[]{completer});
	}

	@Override
	public void executeAll(CancellableCountedCompleter<?> completer) {
		List<IAggregatesRetrieval> topLevelRetrievals = getTopLevelRetrievals();

		if (LOGGER.isLoggable(Level.FINEST)) {
			Collection<MultiCancellableCountedCompleter<?>> toSumUp = new ArrayList<>();
			for (IAggregatesRetrieval ret : topLevelRetrievals) {
				if (ret instanceof AAggregatesRetrieval) {
					final AAggregatesRetrieval aar = (AAggregatesRetrieval)ret;
					toSumUp.add(aar);
					addTaskDescendantsToList(aar, toSumUp);
				}
			}
			LOGGER.finest("ActivePivotAggregatesRetriever.executeAllPlanned(): \n" + CompleterUtil.getSummary(toSumUp));
		}

		try {
			// The completer is stored before it is computed. From this point
			// getOrCreateExecutionContext refuses to create contexts, and visitors and printers
			// read the top-level list from this completer.
			executionCompleter = new ExecutionCompleter(completer, topLevelRetrievals, this.pivot.getContext());
			executionCompleter.compute();
			executionCompleter.checkInterruption();
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Unexpected exception when starting the execution of the planned retrievals", e);
			completer.completeExceptionally(e);
		}
	}

	/**
	 * Get the top level retrievals.
	 *
	 * @return the first retrievals.
	 */
	protected List<IAggregatesRetrieval> getTopLevelRetrievals() {
		// The top-level lists of later plans are appended to the list returned by the first plan.
		// With no top-level plan an empty list is returned.
		List<IAggregatesRetrieval> topRetrievals = null;
		for (ExecutionPlan topPlan : topLevelExecutionPlans.values()) {
			if (topRetrievals == null) {
				topRetrievals = topPlan.getTopLevelRetrievals();
			} else {
				topRetrievals.addAll(topPlan.getTopLevelRetrievals());
			}
		}
		return topRetrievals != null ? topRetrievals : Collections.emptyList();
	}

	@Override
	public void getRetrievals(Collection<ILocation> requestedLocations, Collection<IMeasureMember> requestedMeasureMembers, IMeasuresProvider measuresProvider, ICubeFilter filter, Set<IAggregatesRetrieval> retrievals) {
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = getExecutionPlans(PartitioningSnapshot.NONE, requestedMeasureMembers, filter, measuresProvider);

		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			ExecutionPlan plan = entry.getKey();

			if (plan != null) {
				Collection<? extends IMeasureMember> planMeasures = entry.getValue();
				for (ILocation location : requestedLocations) {
					plan.getRetrievals(location, planMeasures, retrievals);
				}
			}
		}
	}

	protected void addTaskDescendantsToList(MultiCancellableCountedCompleter<?> task, Collection<MultiCancellableCountedCompleter<?>> descendantsList) {
		task.getChildren().forEach(child -> {
			if (child instanceof MultiCancellableCountedCompleter) {
				descendantsList.add((MultiCancellableCountedCompleter<?>) child);
				// Recursive call to represent leaf nodes of the graph
				addTaskDescendantsToList((MultiCancellableCountedCompleter<?>) child, descendantsList);
			}
		});
	}

	protected void doCompletePlanning(CancellableCountedCompleter<?> rootCompleter, CancellableCountedCompleter<?>[] parents) {
		// With an empty pivot nothing is finalized. prefetch also returns early in that case, so
		// execution finds no plans.
		if (this.pivotIsEmpty) {
			return;
		}

		// Finalize the planning graphs!
		final long start = System.nanoTime();
		try {
			// The order matters. The planning graph must be complete before it is turned into
			// execution plans, and the assertion check needs the finished plans.
			finalizePlanningGraph();
			createExecutionGraph(parents);
			checkExecutionGraphWithAsserts();
			this.stats.finalizationDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Unexpected exception when finalizing planning of retrievals", t);
			// Without a root completer the failure cannot be reported asynchronously, so it is
			// rethrown wrapped.
			if (rootCompleter == null) {
				throw new IxdaRoRuntimeException("Could not find a root completer to cancel", t);
			}
			rootCompleter.completeExceptionally(t);
		}
	}

	protected void finalizePlanningGraph() {
		this.planningGraph.completePlanning();
	}

	public void createExecutionGraph(CancellableCountedCompleter<?>[] parents) {
		new PlanningGraphExecutionPlanner(this).planExecution(this.planningGraph, parents);

		for (ExecutionPlan plan : executionPlans.values()) {
			plan.finalizePlanning();
		}
	}

	/**
	 * Checks the execution graph is consistent with internal linking assertions.
	 */
	protected void checkExecutionGraphWithAsserts() {
		boolean assertEnabled = false;
		// The assignment runs only when assertions are enabled, so the graph check costs nothing
		// otherwise.
		assert (assertEnabled = true);

		if (assertEnabled) {
			checkExecutionGraph();
		}
	}

	protected void checkExecutionGraph() {
		checkRetrievals(this);
	}

	/**
	 * Checks if the retrievals have compatible filters and results.
	 *
	 * @param retriever The retriever to check
	 */
	protected void checkRetrievals(ActivePivotAggregatesRetriever retriever) {
		retriever.executionPlans.values().forEach(plan -> {
			plan.getPostProcessedRetrievals().forEach(retrievalColumn -> this.checkRetrievalFilters(plan, retrievalColumn));
			this.checkRetrievalFilters(plan, plan.getAggregationRetrievals());
			this.checkRetrievalFilters(plan, plan.getPrimitiveRetrievals());
		});
	}

	/**
	 * Checks if the retrievals have compatible filters and results.
	 *
	 * @param plan The {@link IExecutionPlan} to check
	 * @param retrievalColumn The {@link IColumn} of {@link IAggregatesRetrieval} to check
	 */
	protected void checkRetrievalFilters(IExecutionPlan plan, IColumn<? extends IAggregatesRetrieval[]> retrievalColumn) {
		final int max = retrievalColumn.getCapacity();
		for (int i = 0; i < max; i++) {
			IAggregatesRetrieval[] retrievals = retrievalColumn.read(i);
			if (retrievals != null) {
				for (IAggregatesRetrieval retrieval : retrievals) {
					if (retrieval != null) {
						this.checkRetrievalFilter(plan, retrieval);
					}
				}
			}
		}
	}
	/**
	 * Checks if the retrievals have compatible filters and results.
	 *
	 * @param plan The {@link IExecutionPlan} to check
	 * @param retrieval The {@link IAggregatesRetrieval} to check
	 */
	protected void checkRetrievalFilter(IExecutionPlan plan, IAggregatesRetrieval retrieval) {
		if (!retrieval.getFilter().equals(plan.getFilter())) {
			throw new AssertionError("Invalid filter in retrieval: " + retrieval + "/plan: " + plan);
		}
		IInternalAggregatesRetrievalResult result = retrieval.getResult();
		if (result != null && !result.getFilter().equals(retrieval.getFilter())) {
			throw new AssertionError("Invalid filter in result: " + result + "/retrieval: " + retrieval);
		}
	}

	public void performMissingRetrievals(ScopedAggregatesRetrievalResult resultWithMissingRetrievals, List<IAggregatesRetrievalDescription> missingRetrievals, IMeasuresProvider measuresProvider, IPartitioningSnapshot partitioning, int partition) {
		for (IAggregatesRetrievalDescription retr : missingRetrievals) {
			performMissingRetrieval(resultWithMissingRetrievals, retr, measuresProvider, partitioning, partition);
		}
	}

	protected void performMissingRetrieval(ScopedAggregatesRetrievalResult resultWithMissingRetrievals, IAggregatesRetrievalDescription missingRetrieval, IMeasuresProvider measuresProvider, IPartitioningSnapshot partitioning, int partition) {
		// A missing retrieval is computed by a fresh retriever built from the same context values,
		// so the finished plans of this retriever are left untouched.
		ActivePivotAggregatesRetriever retriever =
			(ActivePivotAggregatesRetriever) this.pivot.createAggregatesRetriever(defaultMeasuresProvider, contextValues);
		CompletionSync parent = new CompletionSync();
		retriever.prefetch(measuresProvider, Collections.singleton(missingRetrieval));
		ExecutionPlan plan = retriever.getOrCreateExecutionPlan(partitioning, missingRetrieval.getFilter(), measuresProvider, true);
		// There is one parent slot per partition of the plan, and every slot points at the same
		// sync. The result is read only after parent.invoke() returns.
		CancellableCountedCompleter<?>[] parents = new CancellableCountedCompleter<?>[plan.getMaxNumPartitions()];

		for (int p = 0; p < plan.getMaxNumPartitions(); p++) {
			parents[p] = parent;
		}

		retriever.doCompletePlanning(parent, parents);
		retriever.executeAll(parent);
		parent.invoke();

		// A null missing list is passed here, so any measure still missing is not chased a second
		// time.
		IAggregatesRetrievalResult retrievalResult = retriever.getResult(missingRetrieval.getLocation(), missingRetrieval.getMeasures(), missingRetrieval.getFilter(), measuresProvider, partitioning, partition, null);

		resultWithMissingRetrievals.incorporateResult(retrievalResult);
	}

	@Override
	public <C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(IRetrievalGraphVisitor<C> visitor, Object... ctxArgs) {
		final ExecutionCompleter executionCompleter = this.executionCompleter;
		// While execution runs, the list held by the completer is visited instead of being rebuilt
		// from the plans.
		final List<? extends IAggregatesRetrieval> topRetrievals = executionCompleter != null
			? executionCompleter.topLevelRetrievals : getTopLevelRetrievals();

		visitFromRoots(topRetrievals, visitor, ctxArgs);
	}

	protected <C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(List<? extends IRetrieval> topLevelRetrievals, IRetrievalGraphVisitor<C> visitor, Object... ctxArgs) {
		C ctx = visitor.createContext(ctxArgs);

		for (IRetrieval retr : topLevelRetrievals) {
			visitor.visitDepthFirst(ctx, retr);
		}
	}

	@Override
	public void appendCurrentPlan(StringBuilder sb, int indentation, boolean printTimings) {
		final ExecutionCompleter executionCompleter = this.executionCompleter;
		if (executionCompleter != null) {
			// Execution
			final List<IAggregatesRetrieval> topRetrievals = executionCompleter.topLevelRetrievals;
			ExecutionGraphPrinter.printCurrentPlan(this, sb, indentation, topRetrievals, printTimings, executionCompleter.startTime, 0, false, this.queryPlanSummary);
		} else {
			// Planning
			ExecutionGraphPrinter.printCurrentPlan(this, sb, indentation, getTopLevelRetrievals(), printTimings, 0, 0, false, this.queryPlanSummary);
		}
	}

	protected void buildCurrentPlan(final long executionStartTime, final long executionEndTime) {
		this.queryPlan = ExecutionGraphExporter.buildCurrentPlan(this,new QueryPlan(this, getGlobalTiming(executionStartTime, executionEndTime)), executionStartTime, this.queryPlanSummary);
	}

	@Override
	public IQueryPlan getQueryPlan() {
		return this.queryPlan;
	}

	@Override
	public List<IQueryPlan> getUnderlyingQueryPlans() {
		if (queryPlan == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(queryPlan);
	}

	@Override
	public boolean queryPlanExport() {
		return this.queryPlanExport;
	}

	@Override
	public boolean needsResultSizes() {
		// The result sizes are needed when the query plan is exported or when timings are printed
		return this.queryPlanExport || this.executionTimingPrint;
	}

	public Map<IQueryPlan.GlobalTimings, Long> getGlobalTiming(final long executionStartTime, final long executionEndTime) {
		final EnumMap<IQueryPlan.GlobalTimings, Long> globalTimings = new EnumMap<>(IQueryPlan.GlobalTimings.class);
		globalTimings.put(IQueryPlan.GlobalTimings.PLANNING, this.stats.planningDuration);
		globalTimings.put(IQueryPlan.GlobalTimings.CONTEXT, this.stats.execContextCreationDuration);
		globalTimings.put(IQueryPlan.GlobalTimings.FINALIZATION, this.stats.finalizationDuration);
		globalTimings.put(IQueryPlan.GlobalTimings.EXECUTION, TimeUnit.NANOSECONDS.toMillis(executionEndTime - executionStartTime));
		return globalTimings;
	}

	/**
	 * Transform the underlying retrieval graph to a printable String
	 *
	 * @param topLevelRetrievals to print down to
	 * @param printTimings to activate the printing of timings
	 * @param executionStartTime the start of execution time
	 * @param executionEndTime The end of execution time
	 * @return the graph a printable String
	 */
	protected String printCurrentPlan(List<IAggregatesRetrieval> topLevelRetrievals, boolean printTimings, long executionStartTime, long executionEndTime) {
		return ExecutionGraphPrinter.printCurrentPlan(this, new StringBuilder(), 0, topLevelRetrievals, printTimings, executionStartTime, executionEndTime, true, this.queryPlanSummary).toString();
	}

	public String getName() {
		return name;
	}

	@Override
	public ActivePivotVersion getActivePivot() {
		return pivot;
	}

	public int getRangeSharingLimit() {
		return rangeSharingLimit;
	}

	public IContextSnapshot getContextValues() {
		return contextValues;
	}

	public boolean isContinuous() {
		return isContinuous;
	}

	public Map<ILocation, IScopeLocation> getLocationsToScope() {
		return locationsToScope;
	}

	@Override
	public Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProviders() {
		return partialProviders;
	}

	public IGlobalAggregateProviderVersion getFullProvider() {
		return fullProvider;
	}

	public PlanningGraph getPlanningGraph() {
		return planningGraph;
	}

	public IPartialProviderSelector getPartialProviderSelector() {
		return partialProviderSelector;
	}

	public IMeasuresProvider getDefaultMeasuresProvider() {
		return defaultMeasuresProvider;
	}

	public Supplier<IRetrievalResultTracker> getTrackerSupplier() {
		return this.trackerSupplier;
	}

	public TIntIntMap getPartitioningFieldsIdentityMapping() {
		return partitioningFieldsIdentityMapping;
	}

	public String printResultHolders() {
		final StringBuilder sb = new StringBuilder();
		executionPlans.forEach((key, execPlan) -> {
			sb.append("Execution Plan : ").append(key.partitioning).append(" - CubeFilter : ").append(CubeFilterUtil.getPrettyString(key.filter)).append(" - MeasuresProvider : ").append(key.measuresProvider).append(System.lineSeparator())
					.append("----------------------------------------------------------------").append(System.lineSeparator());
			execPlan.appendPrintableResultHolders(sb);
			sb.append(System.lineSeparator());
		});
		return sb.toString();
	}

	public long getPlanningDuration() {
		return this.stats.planningDuration;
	}

	public long getExecContextCreationDuration() {
		return this.stats.execContextCreationDuration;
	}

	public long getFinalizationDuration() {
		return this.stats.finalizationDuration;
	}

	public IMissedPrefetchBehavior.Behavior getMissedPrefetchBehavior() {
		return this.missedPrefetchBehavior;
	}

	public AtomicReference<ADatabaseRetrievalResult> readPartitionedDatastoreResults(DatabasePrefetchRequest request, int partition) {
		// The request must already be registered, through contributeExternalRetrieval or
		// contributeEmptyExternalRetrieval, so that its position points at an existing holder.
		return externalResults.read(externalRequests.getPosition(request)).getResults()[partition];
	}

	public void writePartitionedExternalResults(DatabasePrefetchRequest request, int partition, ADatabaseRetrievalResult result) {

		final DatastoreRetrievalResultHolder holder = getExternalResultsHolder(request);
		// The length of the usage array is the holder's partition count. Writing at or beyond it,
		// or for a request that was never registered, throws instead of growing the holder.
		if (holder != null && holder.getUsages().length > partition) {
			holder.getResults()[partition].set(result);
		} else {
			throw new IllegalStateException("Cannot write into result holders");
		}
	}

	public Map<IMeasureMember, AtomicInteger>[] readPartitionedExternalUsages(DatabasePrefetchRequest request) {
		return externalResults.read(externalRequests.getPosition(request)).getUsages();
	}

	public void writePartitionedExternalUsages(DatabasePrefetchRequest request, int partition, Map<IMeasureMember, AtomicInteger> usages) {
		final DatastoreRetrievalResultHolder holder = getExternalResultsHolder(request);
		if (holder != null && holder.getUsages().length > partition) {
			holder.getUsages()[partition] = usages;
		} else {
			throw new IllegalStateException("Cannot write into result holders");
		}
	}

	/**
	 * Decrement the planned usages of the provided {@link IMeasureMember} corresponding to the {@link DatabasePrefetchRequest}
	 * If a dependency usage reaches 0, the measure is discarded.
	 *
	 * @param requestedMeasures The measures needing an update
	 * @param request The corresponding request
	 * @param partition The corresponding partition
	 */
	public void safelyDiscardExternalResult(Collection<? extends IMeasureMember> requestedMeasures, DatabasePrefetchRequest request, int partition) {
		Map<IMeasureMember, AtomicInteger> usages = this.readPartitionedExternalUsages(request)[partition];
		ADatabaseRetrievalResult result = readPartitionedDatastoreResults(request, partition).get();

		if (null == result)
			throw new IllegalStateException("The result of the partitioned External request : " + request + "is unexpectedly null on the partition :" + partition);

		for (IMeasureMember measure : requestedMeasures) {
			assert (usages.get(measure) != null) : measure;
			// Each consumer that reads a measure removes one planned usage. Finding a count
			// already at zero means more reads happened than were planned, and that is raised as
			// an error rather than letting the count go negative.
			usages.computeIfPresent(measure, (m, val) -> {
				if (val.get() == 0) {
					throw new IllegalStateException(" Trying to decrement the usage of a measure that has no pending usages : [measure=" + measure + ", partition=" + partition + "]");
				}
				val.decrementAndGet();
				return val;
			});

			// Once the last planned consumer of a measure has read it, its values are removed from
			// this partition's result. The partition entry is then dropped entirely if nothing
			// else remains.
			if (usages.get(measure).get() == 0) {
				result.removeMeasure(measure, partition);
				this.dropResultIfEmpty(request, partition);
			}
		}
	}

	/**
	 * Drops the result for the given {@link DatabasePrefetchRequest} and {@code partitionId} iff the current
	 * result and its associated usages are empty.
	 * 
	 * @param request The given {@link DatabasePrefetchRequest}
	 * @param partitionId The corresponding {@code partitionId}
	 */
	protected void dropResultIfEmpty(DatabasePrefetchRequest request, int partitionId) {
		Map<IMeasureMember, AtomicInteger> usages = this.readPartitionedExternalUsages(request)[partitionId];

		if (usages != null) {
			ADatabaseRetrievalResult result = this.readPartitionedDatastoreResults(request, partitionId).get();

			if (result == null) {
				assert this.readPartitionedExternalUsages(request)[partitionId] == null;
				return;
			}

			// Both conditions are required. A result can be empty while usages are still pending,
			// and usages can all be zero while other measures still hold values.
			boolean noRemainingPlannedUsages = usages.values().stream().allMatch(usage -> usage.get() == 0);
			boolean currentResultEmpty = result.isEmpty();
			if (noRemainingPlannedUsages && currentResultEmpty) {
				// Usages are cleared before results. Afterwards both slots of the partition are
				// null, which is the pairing asserted above when a null result is found.
				this.writePartitionedExternalUsages(request, partitionId, null);
				this.writePartitionedExternalResults(request, partitionId, null);
			}
		}
	}
	/**
	 * For each {@link IAggregatedMeasure} managed by the provided {@link AExternalDatabaseRetrieval},
	 * increments by 1 the planned usages.
	 */
	public void incrementDependencyInExternalHolders(AExternalDatabaseRetrieval retrieval, int partition) {
		for (IAggregatedMeasure<?, ?> measure : retrieval.getMeasures()) {
			// This is the planning-time counterpart of safelyDiscardExternalResult. Each
			// registration adds one usage per measure of the retrieval, starting at 1 the first
			// time a measure is seen. The stored values are released only when an equal number of
			// discards has happened.
			this.readPartitionedExternalUsages(retrieval.getRequest())[partition].compute(measure, (m, val) -> {
				if (val == null) {
					return new AtomicInteger(1);
				} else {
					val.incrementAndGet();
					return val;
				}
			});
		}
	}

	public Map<IMeasuresProvider, ExecutionPlan> getTopLevelExecutionPlans() {
		return topLevelExecutionPlans;
	}

	/**
	 * Returns the root (the {@link CancellableCountedCompleter} with no parent) of the provided completer array, or throws an exception.
	 * 
	 * @param completers The completer array
	 * @return The found root
	 */
	protected CancellableCountedCompleter<?> getRootCompleterOrThrow(CancellableCountedCompleter<?>[] completers) {
		// Only the first non-null completer is used to find the root. An array holding only nulls
		// throws.
		return (CancellableCountedCompleter<?>) Stream.of(completers)
				.filter(Objects::nonNull)
				.map(AAggregatesRetrieval::findRootParent)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("No root for this"));
	}

	public void contributeExternalRetrieval(final CancellableCountedCompleter<?>[] parents, final DatabasePrefetchRequest request, ExternalNode node, IPartitioningSnapshot parentPartitioning, IPartitioningSnapshot middlePartitioning) {

		// A negative position means the request has not been registered yet. An existing request
		// is reused, so an identical prefetch request yields a single set of retrievals however
		// many parents point at it.
		final int pos = externalRequests.getPosition(request);
		AExternalDatabaseRetrieval[] retrievals;
		// Register a new external retrieval
		if (pos < 0) {
			// One external retrieval is created per partition of the middle partitioning. A max
			// partition id of 3 gives 4 retrievals. They all share the same execution flag,
			// stopped flag and the array itself, so each retrieval can reach its siblings.
			int partitioningSize = middlePartitioning.getMaxPartitionId() + 1;
			retrievals = new ExternalDatabaseRetrieval[partitioningSize];

			// The dictionary position of the request is also its row in both external columns.
			// Both columns are grown before writing, so a request, its retrievals and its result
			// holder always sit at the same index.
			int newPos = externalRequests.map(request);
			externalRetrievals.ensureCapacity(newPos + 1);
			externalResults.ensureCapacity(newPos + 1);

			final CancellableCountedCompleter<?> root = this.getRootCompleterOrThrow(parents);
			final IInternalDatabaseVersion databaseVersion = (IInternalDatabaseVersion) QueryCache.retrieveDatabaseVersion(this.getActivePivot().getContext());

			AtomicBoolean executionFlag = new AtomicBoolean(false);
			AtomicBoolean stoppedFlag = new AtomicBoolean(false);

			TIntIntMap partitionMapping = computeStorePartitionMapping(node, databaseVersion);
			for (int i = 0; i < partitioningSize; i++) {
				retrievals[i] = new ExternalDatabaseRetrieval(root, i, this, request, databaseVersion, node.getCompiledQuery(), retrievals, executionFlag, stoppedFlag, partitionMapping, trackerSupplier);
				// Each partition's retrieval completes on the pool picked by the node's NUMA
				// selector for that partition index.
				retrievals[i].setPreferredCompletionPoolId(INumaNodeSelector.getPoolId(node.getNumaNodeSelector(), i));
			}

			externalRetrievals.write(newPos, retrievals);
			externalResults.write(newPos, new DatastoreRetrievalResultHolder(partitioningSize));
		} else {
			retrievals = externalRetrievals.read(pos);
		}
		registerRetrievals(parents, retrievals, parentPartitioning, middlePartitioning);
	}

	/**
	 * Builds a map from the partitions of the database prefetch requests to the
	 * partitions of the {@link IPartitioningSnapshot} of the external node.
	 * 
	 * @param node An {@link ExternalNode}
	 * @param databaseVersion The {@link IInternalDatabaseVersion} linked to the {@link ExternalNode}
	 * @return A map of the partition ids from the external database partitioning to the external node one
	 */
	private TIntIntMap computeStorePartitionMapping(ExternalNode node, IInternalDatabaseVersion databaseVersion) {
		IPartitioningSnapshot externalRetrievalPartitioning = node.getRequestPartitioning(databaseVersion);
		IPartitioningSnapshot middlePartitioning = node.getPartitioning();
		TIntIntMap mapping = new QIntIntHashMap();
		final int partitioningSize = externalRetrievalPartitioning.getMaxPartitionId() + 1;
		for (int id = 0; id < partitioningSize; id++) {
			// For each partition id of the database request, this records which partition of the
			// node's partitioning it falls in, translated through the node's store field mapping.
			// A request partitioning with max id 3 gives entries for ids 0 to 3.
			int correspondingId = middlePartitioning.getAlgorithm().getPartitionId(externalRetrievalPartitioning.getAlgorithm(), node.getStoreFieldMapping(), id);
			mapping.put(id, correspondingId);
		}

		return mapping;
	}

	/**
	 * Register the list of external retrievals to their associated parent, with respect to the partitioning system.
	 * 
	 * @param parentRetrievals The list of parent retrievals
	 * @param retrievals The list of external retrievals
	 * @param parentPartitioning The partitioning used for the aggregate retrieval
	 * @param middlePartitioning The partitioning used in the {@link ExternalNode}
	 */
	protected void registerRetrievals(CancellableCountedCompleter<?>[] parentRetrievals, AExternalDatabaseRetrieval[] retrievals, IPartitioningSnapshot parentPartitioning, IPartitioningSnapshot middlePartitioning) {
		final int partitioningSize = parentPartitioning.getMaxPartitionId() + 1;
		for (int i = 0; i < partitioningSize; i++) {
			final CancellableCountedCompleter<?> parent = parentRetrievals[i];
			if (parent != null) {
				// Translates parent partition i into a partition of the middle partitioning, using
				// the identity mapping of the fact selection fields. Several parent partitions can
				// therefore land on the same external retrieval. Each landing adds one planned
				// usage per measure before the parent is attached, so the release counts in
				// safelyDiscardExternalResult line up with the number of parents.
				int underlyingId = middlePartitioning.getAlgorithm().getPartitionId(parentPartitioning.getAlgorithm(), partitioningFieldsIdentityMapping, i); // The partition id in the middle partitioning
				AExternalDatabaseRetrieval retrieval = retrievals[underlyingId];
				this.incrementDependencyInExternalHolders(retrievals[underlyingId], underlyingId);
				retrieval.addParentRetrieval(parent);
			}
		}
	}

	/**
	 * An unregistered request has position -1 and gives a null holder. The write methods turn that
	 * null into an IllegalStateException.
	 */
	protected DatastoreRetrievalResultHolder getExternalResultsHolder(final DatabasePrefetchRequest request) {
		final int requestId = externalRequests.getPosition(request);
		return requestId >= 0 ? externalResults.read(requestId) : null;
	}

	public void contributeEmptyExternalRetrieval(final CancellableCountedCompleter<?>[] parents, EmptyExternalNode node, IPartitioningSnapshot parentPartitioning) {

		// The no-op request is registered once per retriever. Later calls find a non-negative
		// position and do nothing.
		final int pos = externalRequests.getPosition(NoOpExternalDatabaseRetrieval.NOOP_REQUEST);
		// Register a new external retrieval
		if (pos < 0) {
			int partitioningSize = parentPartitioning.getMaxPartitionId() + 1;
			AExternalDatabaseRetrieval[] retrievals = new AExternalDatabaseRetrieval[partitioningSize];

			int newPos = externalRequests.map(NoOpExternalDatabaseRetrieval.NOOP_REQUEST);
			externalRetrievals.ensureCapacity(newPos + 1);
			externalResults.ensureCapacity(newPos + 1);

			final CancellableCountedCompleter<?> root = this.getRootCompleterOrThrow(parents);

			AtomicBoolean executionFlag = new AtomicBoolean(false);
			AtomicBoolean stoppedFlag = new AtomicBoolean(false);

			externalResults.write(newPos, new DatastoreRetrievalResultHolder(partitioningSize));
			for (int i = 0; i < partitioningSize; i++) {
				if (root != null) {
					retrievals[i] = new NoOpExternalDatabaseRetrieval(root, i, this, node, retrievals, executionFlag, stoppedFlag);
					externalRetrievals.write(newPos, retrievals);
					// An empty result is written at planning time, so these partitions hold a
					// result without any database read.
					writePartitionedExternalResults(NoOpExternalDatabaseRetrieval.NOOP_REQUEST, i, DatastoreRetrievalResultHolder.createEmptyResult());
					// One planned usage per measure is added for each partition's no-op retrieval.
					this.incrementDependencyInExternalHolders(retrievals[i], i);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append(" : ").append(getName());
		return b.toString();
	}

	/**
	 * All violations are collected before throwing, so each bad usage is logged. Each plan is
	 * locked while it is scanned.
	 */
	public void verifyUsagesAfterExecution() {
		final List<Exception> errors = new ArrayList<>();
		final PlanningGraph graph = this.getPlanningGraph();
		executionPlans.forEach((key, plan) -> {
			synchronized (plan) {
				this.verifyPlan(errors, graph, key, plan);
			}
		});

		if (!errors.isEmpty()) {
			ActivePivotAggregatesRetriever.LOGGER.severe("At least one exception was encountered when verifying the usages after completion of the query : ");
			errors.forEach(e -> ActivePivotAggregatesRetriever.LOGGER.severe(e.getMessage()));
			throw new IllegalStateException("At least one usage was in an unexpected state.");
		}
	}

	/**
	 * Checks that the {@link IMeasureMember} usages are as expected.
	 *
	 * @param errors A list to store exceptions
	 * @param graph The corresponding {@link PlanningGraph}
	 * @param key The key linked to the {@link ExecutionPlan}
	 * @param plan The corresponding {@link ExecutionPlan}
	 */
	private void verifyPlan(final List<Exception> errors, final PlanningGraph graph, final ExecutionPlanKey key, final ExecutionPlan plan) {
		final IColumn<IScopeLocation> locations = plan.getScopeLocations();

		// Read every scope location
		for (int i = 0; i < locations.getCapacity(); i++) {
			final RetrievalResultHolder resultHolder = plan.getResultHolder(locations.read(i));

			if (resultHolder != null) {
				for (int j = 0; j < resultHolder.getUsages().length; j++) {
					IScopeLocation scopeLocation = plan.getScopeLocations().read(i);

					if (resultHolder.getUsages()[j] != null) {
						final int partition = j;
						resultHolder.getUsages()[j].forEach((measure, usage) -> {
							try {
								//
								// Check that the top-level measures were not discarded
								//
								if (graph.isInTopNodes(scopeLocation, key.filter, key.partitioning, measure)) {
									if (usage.get() < 1) {
										throw new IllegalStateException("Unexpected state of the usages map after query execution for the following top-Level measure:  MEASURE : " + measure.getName() + " - PARTIT : "
											+ key.partitioning + " - LOCATION : " + scopeLocation + " - USAGE (Expected >=1) : " + usage);
									}
								}
								//
								// Check that the intermediary and leaf measures were discarded, or are merged with a top-node
								//
								else if ((usage.get() != 0) && !this.isMeasureMergedWithTopNode(plan, key, scopeLocation, measure)) {
									// A non-zero usage is still accepted when the measure shares
									// its counter with a top node of another plan.
									this.verifyIntermediateNode(key, scopeLocation, partition, measure, usage);
								}
							}  catch (IllegalStateException e) { // Catch the usage check
								errors.add(e);
							}
						});
					}
				}
			}
		}
	}

	private void verifyIntermediateNode(ExecutionPlanKey key, IScopeLocation scopeLocation, int partition, IMeasureMember measure, AtomicInteger usage) {
		// The range sharing primitives, if they contribute to this retrieval, are expected.
		List<IAggregatesRetrieval> matchingRangeSharingSources = getExecutionPlans().values()
				.stream()
				.flatMap(plans -> plans.getAllRetrievals().stream())
				.filter(retrieval -> (retrieval instanceof RangeSharingPrimitiveAggregatesRetrieval || retrieval instanceof RangeSharingLinearPostProcessorAggregatesRetrieval))
				.flatMap(rs -> rs.getSubtaskRetrievals().stream())
				.filter(ret -> ret.getLocation().equals(scopeLocation) && ret.getFilter().equals(key.filter))
				.collect(Collectors.toList());

		// A leftover usage is an error only when no range-sharing retrieval feeds this location
		// and filter. Otherwise it is only logged as a warning below.
		if (usage.get() != 0 && matchingRangeSharingSources.isEmpty()) {
			throw new IllegalStateException("Unexpected state of the usages map after query execution for the following Non top-Level measure: MEASURE : " + measure.getName() + " - PARTIT : "
				+ key.partitioning + "@ part" + partition + " - FILTER : " + key.filter + " - LOCATION : " + scopeLocation + " - USAGE (Expected 0) : " + usage);
		}

		ActivePivotAggregatesRetriever.LOGGER.warning("Unexpected state of the usages map after query execution for the following Non top-Level measure: MEASURE : " + measure.getName() + " - PARTIT : "
			+ key.partitioning + "@ part" + partition + " - FILTER : " + key.filter + " - LOCATION : " + scopeLocation + " - USAGE (Expected 0) : " + usage);
	}

	/**
	 * Checks if a measure that presents a usage (with partition) is a "regular" one or if it appears in another {@link ExecutionPlan}'s
	 * top-level retrievals (if so, having usage is normal and expected).
	 *
	 * @param plan The corresponding {@link ExecutionPlan}
	 * @param key The current {@link ExecutionPlanKey}
	 * @param scopeLocation The {@link IScopeLocation} targetted by the top node
	 * @param measure The {@link IMeasureMember} of interest
	 * @return {@code true} iff the provided {@link IMeasureMember} is merged with a top node
	 */
	protected boolean isMeasureMergedWithTopNode(ExecutionPlan plan, ExecutionPlanKey key, IScopeLocation scopeLocation, IMeasureMember measure) {
		// A single-element array lets the lambda set the flag.
		final boolean[] isActuallyTopNode = {false};

		// For every execution plans, check if it is targetting the same ScopedLocation and find merged instances
		executionPlans.entrySet().stream()
				.filter(entry -> (!entry.getKey().equals(key)) && (entry.getValue().getResultHolder(scopeLocation) != null))
				.forEach(entry -> {
					Map<IMeasureMember, AtomicInteger>[] otherUsages = entry.getValue().getResultHolder(scopeLocation).getUsages();
					Map<IMeasureMember, AtomicInteger>[] curUsages = plan.getResultHolder(scopeLocation).getUsages();

					// Merged instances have the same Atomic int
					for (Map<IMeasureMember, AtomicInteger> otherUsage : otherUsages) {
						for (Map<IMeasureMember, AtomicInteger> curUsage : curUsages) {
							if ((otherUsage == null) || (curUsage == null)) {
								continue;
							}
							AtomicInteger otherAtomicUsage = otherUsage.get(measure);
							AtomicInteger curAtomicUsage = curUsage.get(measure);

							// Check that the other entry is indeed targetting this one
							if ((otherAtomicUsage != null) &&
								otherAtomicUsage.equals(curAtomicUsage) &&
								plan.getRetriever().getPlanningGraph().isInTopNodes(scopeLocation, entry.getKey().filter, entry.getKey().partitioning, measure)) {
								isActuallyTopNode[0] = true;
							}
						}
					}
				});
		return isActuallyTopNode[0];
	}

	public static <T extends IAggregatesRetrieval> CancellableCountedCompleter<?>[] toCompletersArray(T[] array) {
		int len = array.length;
		// Every element must be a CancellableCountedCompleter, otherwise the cast throws
		// ClassCastException.
		CancellableCountedCompleter<?>[] result = new CancellableCountedCompleter<?>[len];
		for (int i = 0; i < len; i++) {
			result[i] = (CancellableCountedCompleter<?>) array[i];
		}

		return result;
	}

	/**
	 * Maps a given {@link ILocation} in a given context, i.e. resolves its
	 * {@link IScopeLocation} and registers it in the given dictionary and column.
	 *
	 * @param location The {@link ILocation} to be mapped
	 * @param locationsToScope A Map associating a (possibly plain) Location to an {@link IScopeLocation}
	 * @param locations The {@link IWritableDictionary} associating an id to every {@link ILocation}
	 * @param scopeLocations The {@link IColumn} associating a {@link IScopeLocation} for every id
	 * @param mapping The {@link IHierarchicalMapping}
	 * @return The id mapped to the given {@link ILocation}
	 */
	public static int mapLocation(ILocation location, Map<ILocation, IScopeLocation> locationsToScope, IWritableDictionary<ILocation> locations, IColumn<IScopeLocation> scopeLocations, IHierarchicalMapping mapping) {
		if (location instanceof IScopeLocation) {
			return mapScopeLocation((IScopeLocation) location, locationsToScope, locations, scopeLocations);
		} else {
			return mapPlainLocation(location, locationsToScope, locations, scopeLocations, mapping);
		}
	}

	protected static int mapPlainLocation(ILocation location, Map<ILocation, IScopeLocation> locationsToScope, IWritableDictionary<ILocation> locations, IColumn<IScopeLocation> scopeLocations, IHierarchicalMapping mapping) {
		IScopeLocation scope = locationsToScope.computeIfAbsent(location, loc -> {
			ILocation cleansedLoc = LocationUtil.cleanseLocation(loc, mapping, false);
			IPointLocationBuilder builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getCoordinateCount());

			// A location whose cleansed form yields no builder maps to ScopeLocation.NULL, which
			// mapScopeLocation turns into -1. The scope is cached under the original location, so
			// later lookups skip cleansing.
			return builder == null ? ScopeLocation.NULL : new ScopeLocation(location, cleansedLoc, mapping, builder);
		});

		return mapScopeLocation(scope, locationsToScope, locations, scopeLocations);
	}

	public static int mapScopeLocation(IScopeLocation scope, Map<ILocation, IScopeLocation> locationsToScope, IWritableDictionary<ILocation> locations, IColumn<IScopeLocation> scopeLocations) {
		// Returning -1 keeps invalid scopes out of the dictionary and the column.
		if (scope.getPointLocationPattern() == null) {
			// This location is invalid, so no retrievals will be generated.
			LOGGER.log(Level.FINEST, "The scope " + scope.getScope() + " is not valid, thus, won't be planned.");
			return -1;
		}
		// Register this in the map
		locationsToScope.put(scope.getCleansedLocation(), scope);

		// Register this scoped location
		int numLocs = locations.size();
		int locId = locations.map(scope.getCleansedLocation());
		// The dictionary size before mapping tells whether the location is new, because a new id
		// equals the previous size. An existing id must already have its scope written, so a null
		// slot means the dictionary and the column disagree.
		if (locId >= numLocs) {
			scopeLocations.ensureCapacity(locId + 1);
			scopeLocations.write(locId, scope);
		} else if (scopeLocations.isNull(locId)) {
			throw new IllegalStateException();
		}

		// Return the location ID
		return locId;
	}

	public static int getLocationId(ILocation location, Map<ILocation, IScopeLocation> locationsToScope, IDictionary<ILocation> locations) {
		if (location instanceof IScopeLocation) {
			return getScopeLocationId((IScopeLocation) location, locations);
		} else {
			return getPlainLocationId(location, locationsToScope, locations);
		}
	}

	public static int getScopeLocationId(IScopeLocation scope, IDictionary<ILocation> locations) {
		ILocation cleansedLoc = scope.getCleansedLocation();

		// A scope without a cleansed location has no id and gives -1, the same as an unknown
		// location.
		return cleansedLoc != null ? locations.getPosition(cleansedLoc) : -1;
	}

	protected static int getPlainLocationId(ILocation location, Map<ILocation, IScopeLocation> locationsToScope, IDictionary<ILocation> locations) {
		IScopeLocation scope = locationsToScope.get(location);

		// Only locations mapped earlier through mapPlainLocation are found here. Any other
		// location gives -1.
		if (scope == null) {
			return -1;
		}

		return getScopeLocationId(scope, locations);
	}

	/**
	 * Asynchronous version of the {@link ActivePivotAggregatesRetriever#retrieveAggregates(Collection, Collection) retrieve aggregates} method
	 */
	protected class RetrieveAggregatesTask extends ARetrieveAggregatesAction<ICellSet> {

		/** Unique id (default) */
		private static final long serialVersionUID = 1L;

		protected final Collection<ILocation> cleanLocations;
		protected final Collection<String> measures;

		public RetrieveAggregatesTask(CountedCompleter<?> completer, Collection<ILocation> locations, Collection<String> measures) {
			super(completer, ActivePivotAggregatesRetriever.this, new HashSet<>());
			// Locations are cleansed and collected into a set, which removes duplicates. The same
			// set later restricts the partial cell set.
			this.cleanLocations = locations.stream().map(location ->
				LocationUtil.getCleansedLocation(location, ActivePivotAggregatesRetriever.this.getHierarchicalMapping())
			).collect(Collectors.toSet());
			if (measures != null && !measures.isEmpty()) {
				this.measures = measures;
			} else {
				// A null or empty measure list falls back to the single measure
				// contributors.COUNT.
				this.measures = Collections.singleton("contributors.COUNT");
			}

			Set<IAggregatesRetrievalDescription> retrievals = (Set) this.retrievals;
			AggregatesRetrievalDescription.toRetrievalsDescription(this.cleanLocations, this.measures, ActivePivotAggregatesRetriever.this.defaultMeasuresProvider, retrievals, CubeFilter.getFromContext(ActivePivotAggregatesRetriever.this.pivot.getContext()));
		}

		@Override
		protected ICellSet computeResult(IInternalActivePivotAggreggatesRetriever retriever) {

			// When query plan export is on, the underlying plans are attached to the cell set.
			return retriever.queryPlanExport()
				? new CellSetWithPlans(createUnderlyingResult(retriever), retriever.getUnderlyingQueryPlans())
				: createUnderlyingResult(retriever);
		}

		protected ICellSet createUnderlyingResult(IInternalActivePivotAggreggatesRetriever retriever) {
			final IScopedAggregatesRetrievalResult rawResult = retriever.getResults(retriever.getMeasuresProvider(), retrievals);
			if (rawResult != null) {
				final IMeasuresProvider restrictedMeasuresProvider = retriever.getMeasuresProvider().restrict(measures);
				IScopedCellSet scopedCs = rawResult.toCellSet(restrictedMeasuresProvider);
				return scopedCs.getPartialCellSet(cleanLocations, measures);
			} else {

				// A null raw result gives an empty cell set rather than null.
				return new ScopedCellSet();
			}
		}
	}

	protected class ExecutionCompleter extends ContextualCancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		protected final List<IAggregatesRetrieval> topLevelRetrievals;
		protected long startTime = 0;

		protected ExecutionCompleter(CancellableCountedCompleter<?> rootParent, List<IAggregatesRetrieval> topLevelRetrievals, IActivePivotContext context) {
			super(rootParent, context);
			this.topLevelRetrievals = topLevelRetrievals;
			CancellableCountedCompleterWithChildren.addChild(rootParent, this);
		}

		@Override
		protected void computeSafely() throws Throwable {

			startTime = System.nanoTime();

			// This will allow us to know whether children have completed.
			for (IAggregatesRetrieval topRetr : topLevelRetrievals) {
				final AAggregatesRetrieval retr = (AAggregatesRetrieval)topRetr;
				retr.addParentRetrieval(this);
			}
			ActivePivotAggregatesRetriever retriever = ActivePivotAggregatesRetriever.this;
			Level logLevel = retriever.executionPlanPrint ? Level.INFO : Level.OFF;
			if (!Level.OFF.equals(logLevel) && LOGGER.isLoggable(logLevel)) {
				LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(topLevelRetrievals, false, 0, 0));
			}
			// Ask all the execution contexts to empty their pools
			for (Map<ICubeFilter, IAggregateProviderExecutionContext> map : ActivePivotAggregatesRetriever.this.executionContexts.values()) {
				for (IAggregateProviderExecutionContext executionContext : map.values()) {
					if (null != executionContext) {
						executionContext.asyncExec();
					}
				}
			}

			ActivePivotAggregatesRetriever.this.executeAllExternals();

			for (ExecutionPlan plan : retriever.executionPlans.values()) {
				plan.executeAll();
			}
		}

		@Override
		protected void onCancelledComputation(Throwable t) {
			super.onCancelledComputation(t);
			// A cancellation is forwarded to the parent completer so that it completes
			// exceptionally too.
			getCompleter().completeExceptionally(t);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			final ExecutionCompleter executionCompleter = ActivePivotAggregatesRetriever.this.executionCompleter;
			final long startTime = executionCompleter.startTime;
			final long endTime = System.nanoTime();

			// Usage verification is off unless the QUERY_EXECUTION_USAGE_CHECKS property is set,
			// because it scans every result holder of every plan.
			if(executeChecksOnUsages){
				// Verify the internal usages of the Result Holders are as expected at the end of the execution
				ActivePivotAggregatesRetriever.this.verifyUsagesAfterExecution();
			}

			if (ActivePivotAggregatesRetriever.this.queryPlanExport) {
				ActivePivotAggregatesRetriever.this.buildCurrentPlan(startTime, endTime);
			}

			Level logLevel = ActivePivotAggregatesRetriever.this.executionTimingPrint ? Level.INFO : Level.OFF;
			if (!Level.OFF.equals(logLevel) && LOGGER.isLoggable(logLevel)) {
				LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(topLevelRetrievals, true, startTime, endTime));
			}
			// The assertion-only graph check runs again after execution, so filters are checked
			// both after planning and after execution.
			ActivePivotAggregatesRetriever.this.checkExecutionGraphWithAsserts();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			return super.onExceptionalCompletion(ex, caller);
		}
	}

	// Planning metrics
	protected static class Statistics {
		long planningDuration = 0;
		long execContextCreationDuration = 0;
		long finalizationDuration = 0;
	}

	public static class ExecutionPlanKey {

		protected final IPartitioningSnapshot partitioning;
		protected final ICubeFilter filter;

		protected final IMeasuresProvider measuresProvider;

		public ExecutionPlanKey(IPartitioningSnapshot partitioning, ICubeFilter filter, IMeasuresProvider measuresProvider) {
			// A null partitioning is normalized to NONE so lookups agree. Filter and provider may
			// be null, and equals and hashCode handle null for both.
			this.partitioning = partitioning != null ? partitioning : PartitioningSnapshot.NONE;
			this.filter = filter;
			this.measuresProvider = measuresProvider;
		}

		public IPartitioningSnapshot getPartitioning() {
			return partitioning;
		}

		public ICubeFilter getFilter() {
			return filter;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((filter == null) ? 0 : filter.hashCode());
			result = prime * result + ((partitioning == null) ? 0 : partitioning.hashCode());
			result = prime * result + ((measuresProvider == null) ? 0 : measuresProvider.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ExecutionPlanKey{" +
							"partitioning=" + partitioning +
							", filter=" + filter +
							", measuresProvider=" + measuresProvider +
							'}';
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExecutionPlanKey other = (ExecutionPlanKey) obj;
			if (filter == null) {
				if (other.filter != null)
					return false;
			} else if (!filter.equals(other.filter))
				return false;
			if (partitioning == null) {
				if (other.partitioning != null)
					return false;
			} else if (!partitioning.equals(other.partitioning))
				return false;
			if (measuresProvider == null) {
				if (other.measuresProvider != null)
					return false;
			} else if (!measuresProvider.equals(other.measuresProvider))
				return false;
			return true;
		}
	}
}
