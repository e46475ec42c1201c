package com.syvirel.biz.pivot.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.pivot.internal.structure.IInternalCubeVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.LongStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.VersionHistory;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.subcube.ISubCubeDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.dimension.impl.SubCubeAxisDimension;
import com.syvirel.biz.pivot.cube.hierarchy.dimension.impl.SubCubeMeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AdditionalMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCacheStatistics;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughSession;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryPlanMonitoring;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Version of an {@link IActivePivot}
 *
 */
public class ActivePivotVersion extends ABasedVersion<ActivePivotVersion, ActivePivotBase, IActivePivotTransaction>
    implements IInternalActivePivotVersion, ISquashableVersion<ActivePivotVersion>, IDiscardableVersion {
  /** Logger */
  private static final Logger LOGGER = MessagesQueries.getLogger(ActivePivotVersion.class);

  /*
   * State.
   */
  /**
   * List of {@link ISubCubeDimension}
   */
  protected final List<ISubCubeDimension<? extends IHierarchy>> subCubeDimensions;
  /**
   * Measures Provider
   */
  protected final IMeasuresProvider measuresProvider;

  /**
   * {@link IMeasuresProvider} local to Registered Queries
   */
  protected final ConcurrentMap<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider> registeredMeasuresProviders = new ConcurrentHashMap<>();

  /**
   * Underlying versioned cube structure.
   * <p>
   * Preferably used in a storage implementation agnostic way, in order to be forward compatible with
   * cube implementation evolutions.
   */
  protected final ISquashableCubeVersion cube;

  /**
   * Handler registry
   */
  protected final IAggregatesContinuousHandlerRegistry handlerRegistry;
  /**
   * Aggregates cache
   */
  protected IAggregatesCache<ICachedAggregates> aggregatesCache;

  /** Tasks that finish the notification of all listeners, {@code null} once they have all completed */
  protected List<ForkJoinTask<?>> notificationActions;

  /** The {@link SubCubeHierarchy} filtered with the context. */
  protected List<? extends IHierarchy> subCubeHierarchies;

  /**
   * Database version this version sits on top of, may be {@code null}.
   */
  // Volatile for the memory barrier in setDatabaseVersion
  protected volatile IInternalDatabaseVersion databaseVersion;

  protected final ILocationConverter locationConverter;

  /** Marks whether this version is discarded. */
  protected volatile boolean isDiscarded = false;

  /**
   * Procedures used to aggregate axis members (leaves/aggregated members)
   */
  protected final List<IAnalysisAggregationProcedure<?>> aggregationProcedures;

  private final ActivePivotQueryManager queryManager;
  private final ContinuousQueryManager continuousQueryManager;

  private final IDrillthroughExecutor drillthroughExecutor;

  private final QueryPlanMonitoring queryPlanMonitoring;

  /**
   * Creates a new active pivot version.
   *
   * @param epoch Epoch of this version
   * @param base Base of this version
   * @param queryManager Query manager
   * @param continuousQueryManager Continuous query manager
   * @param cube The underlying cube version
   */
  public ActivePivotVersion(
      IEpoch epoch,
      ActivePivotBase base,
      ActivePivotQueryManager queryManager,
      ContinuousQueryManager continuousQueryManager,
      ISquashableCubeVersion cube) {

    // Initialise the version
    super(epoch, base);
    // The pivot version and its cube must describe the same epoch. A mismatch fails at once,
    // before any field is set or any provider is built.
    if (epoch.getId() != cube.getEpochId()) {
      throw new IllegalStateException("Pivot epoch=" + epoch.getId() + ", cube epoch=" + cube.getEpochId());
    }

    this.cube = cube;

    this.queryManager = queryManager;
    this.continuousQueryManager = continuousQueryManager;
    // Create the Subcube Dimensions using the list of Hierarchies
    this.subCubeDimensions = createSubcubeDimensions();

    // Set the list of hierarchies from the subcube
    this.subCubeHierarchies = Collections
        .unmodifiableList(HierarchiesUtil.extractHierarchies(this.subCubeDimensions));

    this.drillthroughExecutor = createDrillthroughExecutor();

    // Starts empty but not null, so tasks can be added before the first one completes. The
    // copy-on-write list lets the await methods iterate a snapshot while other threads add or
    // remove tasks. It becomes null once the last registered task completes.
    notificationActions = new CopyOnWriteArrayList<>();

    final IAggregatesContinuousQueryEngine continuousQueryEngine =
        continuousQueryManager.getAggregatesQueryEngine();

    // Initialize measures provider
    try {
      // Must run before the registered-query providers are built, because each
      // AdditionalMeasuresProvider wraps this.measuresProvider. A post-processor init failure here
      // fails the whole version.
      measuresProvider = initializeMeasures();
      // Register measures providers for moving queries with additional measures
      createRegisteredQueriesMeasuresProviders(continuousQueryEngine.getAllRegisteredQueries());
    } catch (PostProcessorInitializationException ex) {
      throw new IxdaRoRuntimeException(ex);
    }

    // Initialize measure post processors and handler registry
    this.handlerRegistry = new AggregatesContinuousHandlerRegistry(this,
        continuousQueryEngine);
    // Must come after handlerRegistry is assigned, since the cache reads the handler dependencies
    // from it. It may leave aggregatesCache null; see the checks in createAggregatesCacheIfNeeded.
    createAggregatesCacheIfNeeded(base.getAggregatesCacheStatistics(), continuousQueryEngine);
    this.locationConverter = base.locationConverterFactory.createLocationConverter(this);
    this.aggregationProcedures = createAggregationProcedures();
    this.queryPlanMonitoring = base.getQueryPlanMonitoring();
  }

  /**
   * Initialize the measures for this version.
   *
   * @return The measures holder.
   * @throws PostProcessorInitializationException is there is a problem initializing measures
   */
  protected SimpleMeasuresProvider initializeMeasures() throws PostProcessorInitializationException {
    final SimpleMeasuresProvider simpleMeasuresProvider = new SimpleMeasuresProvider();

    // The cast throws if the measure hierarchy is not at index 0. createSubcubeDimensions relies
    // on the same ordering for dimensions.
    final IMeasureHierarchyVersion measureHier = (IMeasureHierarchyVersion) this.cube.getHierarchies().get(0); // Assume measure hierarchy stays in the first position.

    // The failure callback always answers FALSE, so a post-processor that fails to initialize is
    // not skipped. The exception propagates instead.
    MeasuresUtil.initMeasures(
        measureHier.retrieveMembers(),
        this,
        simpleMeasuresProvider,
        (measure, t) -> {
          // Do not ignore, remain strict to any post-processor-init failure
          return Boolean.FALSE;
        });

    return simpleMeasuresProvider;
  }

  /**
   * Creates procedures used for aggregating members.
   */
  protected List<IAnalysisAggregationProcedure<?>> createAggregationProcedures() {
    return this.base.createAggregationProceduresForVersion(this);
  }

  /**
   * Create measure providers for additional measures of given registered queries
   *
   * @param queries Collection of registered (get aggregates) queries
   */
  protected void createRegisteredQueriesMeasuresProviders(Collection<IRegisteredGetAggregatesContinuousQuery> queries) {
    for (IRegisteredGetAggregatesContinuousQuery registeredQuery : queries) {
      Collection<IMeasureMemberDescription> additionalMeasures = registeredQuery
          .getContinuousQuery()
          .getUnderlyingQuery()
          .getAdditionalMeasures();
      // Only queries with extra measures get their own provider. The others use the shared one.
      if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
        getOrCreateMeasuresProvider(registeredQuery);
      }
    }
  }

  /**
   * Create (and initialize) the cache if needed.
   *
   * @param aggregatesCacheStatistics the cache statistics
   * @param cqEngine the aggregates query engine (useful to get the running event streams)
   */
  public void createAggregatesCacheIfNeeded(AggregatesCacheStatistics aggregatesCacheStatistics,
                                            IAggregatesContinuousQueryEngine cqEngine) {
    final IEpoch epoch = this.epoch;

    // The initial epoch and shadow epochs never get a cache.
    if (epoch == Epoch.INITIAL_EPOCH || epoch.isShadow()) {
      return;
    }

    final IAggregatesCacheDescription cacheDescription = this.base.getDescription()
        .getAggregatesCacheDescription();

    // A negative size disables the cache. Zero does not, and still creates one.
    if (cacheDescription.getSize().intValue() < 0) {
      return;
    }

    final String[] allowedBranches = cacheDescription.getBranches();

    // A null or empty branch list allows every branch. Otherwise the version's branch must appear
    // in it. For example, with branches {"master"}, a version on "b1" gets no cache.
    if (allowedBranches != null && allowedBranches.length > 0 && QfsArrays.indexOf(allowedBranches, epoch.getBranch()) < 0) {
      return;
    }

    this.aggregatesCache = createAggregatesCache(cacheDescription, cqEngine, aggregatesCacheStatistics);
  }

  /**
   * Creates the {@link IAggregatesCache} for this version.
   *
   * <p>
   * Can be safely overridden.
   *
   * @param cacheDescription the cache description
   * @param cqEngine the continuous query engine
   * @param statistics the cache statistics
   * @return the new aggregates cache.
   */
  protected AggregatesCache<ICachedAggregates> createAggregatesCache(
      IAggregatesCacheDescription cacheDescription,
      IAggregatesContinuousQueryEngine cqEngine,
      AggregatesCacheStatistics statistics) {
    return new AggregatesCache<>(
        MeasuresUtil.getMeasureMembers(this.getHierarchies()).values(),
        this.handlerRegistry.getHandlersDependencies(),
        cqEngine.getStreams(),
        cacheDescription,
        statistics);
  }

  /**
   * @return a list of length one per dimension with dimension subcubes as entry
   */
  protected List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions() {
    return createSubcubeDimensions(this.cube, this.base.context);
  }

  /**
   * Creates a subcube view of a cube
   *
   * @param cube The cube
   * @param context The pivot context
   *
   * @return a list of subcube dimensions
   */
  protected static List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions(ISquashableCubeVersion cube, IActivePivotContext context) {
    // The result follows cube order: index 0 is the measure dimension, and every later index is an
    // axis dimension.
    final List<IDimensionVersion<? extends IHierarchyVersion>> cubeDimensions = cube.getDimensions();

    final int numDimensions = cubeDimensions.size();
    final List<ISubCubeDimension<? extends IHierarchy>> dimensions = new ArrayList<>(numDimensions);

    // Extract the measure dimension
    final IDimensionVersion<?> measuresDimension = cubeDimensions.get(0); // assume the first dimension is the measure one.
    // Create the measure SubCubeDimension
    @SuppressWarnings("unchecked")
    final SubCubeMeasureDimension subcubeMeasures = new SubCubeMeasureDimension(context,
        (IDimension<? extends IMeasureHierarchy>) measuresDimension);
    dimensions.add(subcubeMeasures);

    // Create all the remaining SubCubeAxisDimension using the remaining IDimension versions.
    for (int d = 1; d < numDimensions; d++) {
      @SuppressWarnings("unchecked")
      final SubCubeAxisDimension subcubeDim = new SubCubeAxisDimension(context,
          (IDimension<? extends IAxisHierarchy>) cubeDimensions.get(d));
      dimensions.add(subcubeDim);
    }
    // Read-only, so callers of getDimensions cannot reorder it and break the index-0 rule.
    return Collections.unmodifiableList(dimensions);
  }


  /**
   * Creates the drillthrough executor.
   *
   * @return the created executor
   */
  protected IDrillthroughExecutor createDrillthroughExecutor() {
    final IPluginDefinition drillthroughExecutor = this.base.getDescription()
        .getDrillthroughExecutor();

    return Registry.createExtendedPluginValue(
        IDrillthroughExecutor.class,
        drillthroughExecutor.getPluginKey(),
        new DrillthroughSession(this, this.base.getSelectionSession()),
        drillthroughExecutor.getProperties());
  }

  @Override
  public IPartitioningManager getPartitioningManager() {
    return this.base.getPartitioningManager();
  }

  /**
   * Discards the cache of this version asynchronously.
   *
   * @return a Future that is complete when the cache is discarded.
   */
  CompletableFuture<Void> discardCacheAsync() {
    final IAggregatesCache<?> cache = this.aggregatesCache;

    if (cache != null) {
      final CompletableFuture<Void> futureDiscard = cache.discardAsync();
      // The field is cleared only after the discard succeeds. If the discard completes
      // exceptionally, the clearing step is skipped, the field keeps the cache, and the returned
      // future fails.
      return futureDiscard.thenRunAsync(() -> this.aggregatesCache = null);
    } else {
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Discard the cache of this version (locally).
   */
  protected void discardCache() {
    // Cleanup the cache if possible
    final IAggregatesCache<?> cache = this.aggregatesCache;

    if (cache != null) {
      cache.discard();
      this.aggregatesCache = null;
    }
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> filteringMeasures) {
    return createAggregatesRetriever(filteringMeasures, this.measuresProvider);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      Collection<String> filteringMeasures,
      Collection<IMeasureMemberDescription> additionalMeasures) {
    IMeasuresProvider measuresProvider;
    // Null or empty extra measures reuse the shared provider rather than building a new one.
    if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
      measuresProvider = createMeasuresProvider(additionalMeasures);
    } else {
      measuresProvider = this.measuresProvider;
    }
    return createAggregatesRetriever(filteringMeasures, measuresProvider);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      Collection<String> filteringMeasures,
      IMeasuresProvider measuresProvider) {
    IContextSnapshot contextSnapshot =
        computeContextSnapshot(filteringMeasures, measuresProvider);
    return createAggregatesRetriever(measuresProvider, contextSnapshot);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measuresProvider, IContextSnapshot contextSnapshot) {
    return new ActivePivotAggregatesRetriever(
        "Standard aggregates retriever on cube " + this.getId(),
        this,
        contextSnapshot,
        measuresProvider);
  }

  /**
   * Computes context snapshot for an IAggregatesRetriever built with measures providers.
   *
   * @param filteringMeasures Filtering measure as collection of strings
   * @param measuresProvider {@link IMeasuresProvider}
   * @return IContextSnapshot
   */
  protected IContextSnapshot computeContextSnapshot(
      Collection<String> filteringMeasures,
      IMeasuresProvider measuresProvider) {
    final IActivePivotContext pivotContext = getContext();
    return pivotContext.computeMeasureFilteredContext(
        filteringMeasures,
        measuresProvider,
        this.aggregationProcedures);
  }

  @Override
  public IMeasuresProvider createMeasuresProvider(Collection<IMeasureMemberDescription> additionalMeasures) {
    // A null name is passed for providers not tied to a registered query.
    return createMeasuresProvider(null, additionalMeasures);
  }

  /**
   * Create measures provider
   *
   * @param providerName Name of created provider
   * @param additionalMeasures Additional measures
   * @return the initialized measures provider
   */
  protected IMeasuresProvider createMeasuresProvider(String providerName, Collection<IMeasureMemberDescription> additionalMeasures) {
    AdditionalMeasuresProvider measuresProvider =
        new AdditionalMeasuresProvider(this.measuresProvider, additionalMeasures, providerName);
    try {
      measuresProvider.initAdditionalMeasures(this);
    } catch (PostProcessorInitializationException ex) {
      throw new IxdaRoRuntimeException(ex);
    }
    return measuresProvider;
  }

  @Override
  public IMeasuresProvider getOrCreateMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    assert registeredQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures() != null
        && !registeredQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures().isEmpty() :
          "Should not create measures provider for query without additional measures";
    // computeIfAbsent keeps one provider per registered query, even under concurrent calls. The
    // assert states the precondition that the query carries extra measures.
    return registeredMeasuresProviders.computeIfAbsent(registeredQuery, this::createMeasureProvider);
  }

  /**
   * See {@link #getOrCreateMeasuresProvider(IRegisteredGetAggregatesContinuousQuery)}.
   *
   * @param query Query
   * @return New measure provider
   */
  protected IMeasuresProvider createMeasureProvider(IRegisteredGetAggregatesContinuousQuery query) {
    Collection<IMeasureMemberDescription> additionalMeasures = query
        .getContinuousQuery()
        .getUnderlyingQuery()
        .getAdditionalMeasures();
    // The name is prefixed with "Query-specific: " and the continuous query's name.
    return createMeasuresProvider("Query-specific: " + query.getContinuousQuery().getName(), additionalMeasures);
  }

  @Override
  public IMeasuresProvider getRegisteredMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    return registeredMeasuresProviders.get(registeredQuery);
  }

  @Override
  public boolean unregisterMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    // Returns false when no provider was registered for the query.
    IMeasuresProvider provider = registeredMeasuresProviders.remove(registeredQuery);
    return provider != null;
  }

  @Override
  public IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(
      IMeasuresProvider measuresProvider,
      IContextSnapshot snapshot,
      Object event) {
    // The trailing true separates this continuous retriever from the standard one built above.
    return new ActivePivotAggregatesRetriever(
        "Continuous aggregates retriever on cube " + this.getId(),
        this,
        snapshot,
        measuresProvider,
        true);
  }

  /**
   * Adding is refused once the list has been set to null, meaning all earlier tasks have
   * completed.
   */
  public synchronized void addNotificationAction(ForkJoinTask<?> action) {
    final List<ForkJoinTask<?>> actions = this.notificationActions;
    if (actions == null) {
      throw new IllegalStateException("Notifications have already been completed. Cannot add new notifications");
    } else {
      actions.add(action);
    }
  }

  /**
   * Each task may be reported once. A second report, or any report after the list became null,
   * throws.
   */
  public synchronized void notificationActionCompleted(ForkJoinTask<?> action) {
    final List<ForkJoinTask<?>> actions = this.notificationActions;
    if (actions == null) {
      throw new IllegalStateException("Notifications have already been completed. Cannot add new notifications");
    } else if (!actions.remove(action)) {
      throw new IllegalStateException("A notification task has been completed multiple times: " + action);
    }


    // Removing the last task turns the list to null. From then on, add and complete both throw.
    if (actions.isEmpty()) {
      this.notificationActions = null;
    }
  }

  @Override
  public void awaitNotifications() {
    List<ForkJoinTask<?>> actions;
    // The field is re-read after each pass, because tasks can be added while others are being
    // joined. Waiting ends when the list is null or empty.
    while ((actions = this.notificationActions) != null && !actions.isEmpty()) {
      for (final ForkJoinTask<?> t : actions) {
        t.join();
      }
    }
  }

  @Override
  public void awaitNotifications(long millis) throws TimeoutException {
    // Elapsed time uses nanoTime and is converted to ms for the remaining budget. For example,
    // with millis=500 and 120 ms elapsed, the next get waits at most 380 ms.
    final long start = System.nanoTime();
    long remaining = millis;

    List<ForkJoinTask<?>> actions;
    while ((actions = this.notificationActions) != null && !actions.isEmpty()) {
      for (final ForkJoinTask<?> t : actions) {
        try {
          // If the budget is already used up, get itself throws TimeoutException, and that
          // propagates to the caller.
          t.get(remaining, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
          throw new RuntimeException("Could not await notifications, pending task failed.", e);
        } catch (InterruptedException e) {
          // Should not occur if the awaiting thread is not interrupted
          Thread.currentThread().interrupt();
          throw new IxdaRoRuntimeException(e);
        }

        final long now = System.nanoTime();
        remaining = millis - ((now - start) / 1000000L);

        // Checked after every task, so the wait stops as soon as the budget goes negative, even
        // mid-pass.
        if (remaining < 0) {
          throw new TimeoutException("Await notifications timeout after action + " + t + ",  actions are " + actions);
        }
      }
    }
  }

  @Override
  public boolean areNotificationsDone() {
    final List<ForkJoinTask<?>> actions = this.notificationActions;
    // Null and empty both mean no notification task is pending.
    return actions == null || actions.isEmpty();
  }

  @Override
  public String getId() {
    return this.base.getId();
  }

  @Override
  public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
    return this.subCubeDimensions;
  }

  @Override
  public List<? extends IHierarchy> getHierarchies() {
    return this.subCubeHierarchies;
  }

  @Override
  public List<IAnalysisAggregationProcedure<?>> getAnalysisAggregationProcedures() {
    return this.aggregationProcedures;
  }

  @Override
  public boolean isEmpty(boolean warnIfEmpty) {
    // Returns true at the first empty hierarchy, so at most one warning is logged.
    for (final IHierarchy hier : this.subCubeHierarchies) {
      if (hier.isEmpty()) {
        if (warnIfEmpty) {
          LOGGER.warning(emptyHierarchyMessage(hier));
        }

        return true;
      }
    }

    return false;
  }

  @Override
  public IMeasuresProvider getMeasuresProvider() {
    return this.measuresProvider;
  }

  @Override
  public IAggregatesContinuousHandlerRegistry getHandlerRegistry() {
    return this.handlerRegistry;
  }

  @Override
  public IAggregateProviderHolderVersion getAggregateProviderHolder() {
    return this.cube.getAggregateProviderHolder();
  }

  @Override
  public IAggregateProvider getAggregateProvider() {
    return getAggregateProviderHolder().getFallbackProvider();
  }

  @Override
  public IAggregateProviderVersion getAggregateProvider(ProviderCoordinate coordinate) {
    return this.cube.getAggregateProviderHolder().getAggregateProvider(coordinate);
  }

  @Override
  public IAggregatesCache<ICachedAggregates> getAggregatesCache() {
    return this.aggregatesCache;
  }

  @Override
  public IActivePivotDescription getDescription() {
    return this.base.getDescription();
  }

  @Override
  public IActivePivotContext getContext() {
    return this.base.context;
  }

  @Override
  public Set<String> getSupportedQueries() {
    return this.queryManager.getSupportedQueries();
  }

  /**
   * Basic message.
   *
   * @param hier the empty hierarchy
   * @return the warning message.
   */
  protected String emptyHierarchyMessage(IHierarchy hier) {
    return String.format("pivot=%s, epoch=%d, branch=%s: Hierarchy %s from dimension %s is empty."
        + " Queries against this version could return nothing.",
        getId(),
        getEpochId(),
        getEpoch().getBranch(),
        hier.getName(),
        hier.getHierarchyInfo().getDimensionInfo().getName());
  }

  public IInternalDatabaseVersion retrieveMatchingDatabase() {
    final ActivePivotBase base = this.base;
    // Without a selection session there is no database, and the result is null.
    if (base.getSelectionSession() == null) {
      // not attached to a database
      return null;
    } else {
      // A volatile read through Unsafe. An already attached database version takes priority over
      // the branch head.
      IInternalDatabaseVersion targetVersion = getDatabaseVersion(this);

      if (targetVersion == null) {
        targetVersion = base
            .getSelectionSession()
            .getInternalDatabase()
            .getVersionAccessor()
            .getHead(getEpoch().getBranch());

        // Re-read because a version may have been attached while the head was fetched. The
        // attached one wins.
        final IInternalDatabaseVersion attachedVersion  = getDatabaseVersion(this);
        if (attachedVersion != null) {
          // Here we must reload the version pointer because new releases might have happened between the two accessor.
          targetVersion = attachedVersion;
        }
      }

      return targetVersion;
    }
  }

  /**
   * Sets the new database version and manage the versions mark count:
   * <ol>
   * <li>Put `+1` ref count on new version
   * <li>Put `-1` ref count on old previous version.
   * </ol>
   *
   * For instance, this is useful to "propagate" the marking of a database branch head downward, in the version graph.
   *
   * @param dv the new database version
   */
  protected void setAndMarkDatabaseVersions(IInternalDatabaseVersion dv) {
    // Epoch 0 swaps the pointer without touching mark counts. The new version is marked before the
    // old one is unmarked. So when dv and prev are the same version, its count never passes
    // through a lower value.
    final IInternalDatabaseVersion prev = setDatabaseVersion(dv);
    if (getEpochId() != 0) {
      if (VersionHistory.shouldUseMarking(dv)) {
        dv.mark();
      }
      unmarkDatabaseVersion(prev);
    }
  }

  private void unmarkDatabaseVersion(IInternalDatabaseVersion databaseVersion) {
    if (VersionHistory.shouldUseMarking(databaseVersion)) {
      databaseVersion.unmark();
    }
  }

  protected IInternalDatabaseVersion setDatabaseVersion(IInternalDatabaseVersion dv) {
    // A non-null database version must be on this version's branch. Null is accepted and clears
    // the pointer.
    assert null == dv || getEpoch().getBranch().equals(dv.getEpoch().getBranch()) : getEpoch().getBranch() + " != " + dv.getEpoch().getBranch();
    final IInternalDatabaseVersion prev = this.databaseVersion;
    this.databaseVersion = dv;
    return prev;
  }

  /**
   * Drops this version's mark on its database version and discards the cache. The pointer itself
   * is left in place.
   */
  public void afterRelease() {
    unmarkDatabaseVersion(this.databaseVersion);
    discardCache();
  }

  public void onDiscard() {
    // Clears the pointer without unmarking, unlike afterRelease.
    setDatabaseVersion(null);
  }

  /**
   * Execute a query.
   *
   * @param <ResultT> {@link IQuery} result's type
   * @param query Input {@link IQuery}
   *
   * @return {@link IQuery} result instance
   *
   * @throws QueryException when query execution fails
   */
  @Override
  public <ResultT> ResultT execute(IQuery<ResultT> query) throws QueryException {
    return this.queryManager.execute(query, this);
  }

  @Override
  public <ResultT> CompletionStage<ResultT> executeAsync(IQuery<ResultT> query) throws QueryException {
    return this.queryManager.executeAsync(query, this);
  }

  @Override
  public <ResultT> IFutureQueryResult<ResultT> executeAsync(CountedCompleter<?> completer, IQuery<ResultT> query) throws QueryException {
    return this.queryManager.executeAsync(completer, query, this);
  }

  /**
   * @return the queries time limit in seconds from the context, or 30 when the context has none
   */
  public int getQueriesTimeLimit() {
    final IQueriesTimeLimit timeLimit = IQueriesTimeLimit.getFromContext(getContext());
    // 30 seconds is used when the context holds no time limit.
    return timeLimit != null ? timeLimit.getTimeLimitInSeconds() : 30;
  }

  /** {@inheritDoc} */
  @Override
  public ILocationConverter getLocationConverter() {
    return locationConverter;
  }

  /**
   * Cancels the query execution tasks running on this version.
   */
  public void killEnqueuedQueries() {
    LOGGER.log(Level.INFO, "Cancelling or unscheduling all queries in cube " + this.getId() + " at version " + getEpochId());

    final Collection<ActivePivotQueryManager.QueryExecutionTask<?>> queryTasks = this.queryManager.getTopQueriesFutures().values();

    // The query manager is shared across versions, so tasks are matched by identity with this
    // version.
    for (ActivePivotQueryManager.QueryExecutionTask<?> queryTask : queryTasks) {
      // Conservative: every task of this version is cancelled, not only the enqueued ones.
      if (queryTask.getPivot() == this) {
        // true lets a task that has already started be interrupted.
        queryTask.cancel(true);
      }
    }
  }

  @Override
  public void squash(ActivePivotVersion versionBefore, Set<ActivePivotVersion> forcefullyDiscardedVersions) {
    // The base's rebuild lock serializes squashing with other holders of it. Acquiring outside the
    // try means release only runs after a successful acquire.
    final Semaphore lock = this.base.rebuildLock;
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      // An interrupt while waiting aborts the squash with no cube change.
      throw new IxdaRoRuntimeException(e);
    }
    try {
      // With no earlier version, the cube squashes against null.
      final ISquashableCubeVersion cubeBefore = versionBefore == null ? null : versionBefore.cube;
      final Set<ISquashableCubeVersion> discardedCubes = new HashSet<>(forcefullyDiscardedVersions.size());
      for (ActivePivotVersion apv : forcefullyDiscardedVersions) {
        // Each forcibly discarded version is flagged before the cube squash starts.
        apv.markAsDiscarded();
        discardedCubes.add(apv.cube);
      }
      this.cube.squash(cubeBefore, discardedCubes);
    } finally {
      lock.release();
    }
  }

  @Override
  public void markAsDiscarded() {
    this.isDiscarded = true;
  }

  /**
   * @return <code>true</code> if this version has been discarded, <code>false</code> otherwise
   */
  public boolean isDiscarded() {
    return this.isDiscarded;
  }

  /**
   * @return true iff this implementation is a distributed implementation
   */
  public boolean isDistributed() {
    // This class is the non-distributed version.
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(this.getClass().getSimpleName());
    builder.append(" [id=");
    builder.append(this.getId());
    builder.append(", epoch=");
    builder.append(this.epoch);
    // The branch appears only off the master branch, for example "ActivePivotVersion [id=c,
    // epoch=..., branch=b1]".
    if (!this.epoch.getBranch().equals(IEpoch.MASTER_BRANCH_NAME)) {
      builder.append(", branch=").append(this.epoch.getBranch());
    }
    builder.append(']');

    return builder.toString();
  }

  protected static IInternalDatabaseVersion getDatabaseVersion(ActivePivotVersion version) {
    // A volatile read of databaseVersion by field offset. It sees the latest value written by
    // setDatabaseVersion.
    return (IInternalDatabaseVersion) UnsafeUtil.getObjectVolatile(version, DATABASE_VERSION_OFFSET);
  }

  // Offset of the databaseVersion field, for volatile reads through Unsafe.

  private static final long DATABASE_VERSION_OFFSET = UnsafeUtil.getFieldOffset(ActivePivotVersion.class, "databaseVersion");

  @Override
  public Object getStructureEqualityProxy() {
    // Versions built on the same base compare as structurally equal.
    return this.base;
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    final IMemoryStatistic memoryStatistic = this.cube.getMemoryStatistic();
    final Map<String, IStatisticAttribute> attributes = memoryStatistic.getAttributes();
    // putIfAbsent keeps any id, epoch or branch attribute the cube statistic already set. It
    // writes into the map returned by that statistic.
    attributes.putIfAbsent("id", new StringStatisticAttribute(getId()));
    attributes.putIfAbsent("epoch", new LongStatisticAttribute(getEpochId()));
    attributes.putIfAbsent("branch", new StringStatisticAttribute(getEpoch().getBranch()));
    return memoryStatistic;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
    // The pivot base is reported before the bases under the cube.
    baseConsumer.accept(this.base);
    ((IInternalCubeVersion) this.cube).registerUnderlyingBases(baseConsumer);
  }

  @Override
  public ActivePivotVersion rewrite(IEpoch newEpoch, IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
    ActivePivotBase newBase = rewriteContext.getRewrittenBase(getBase());
    IInternalCubeVersion newCube = rewriteContext.getRewrittenVersion((IInternalCubeVersion) this.cube);
    // The new version gets its own notification list, provider map and cache. It shares the query
    // managers with this one.
    final ActivePivotVersion newVersion = new ActivePivotVersion(newEpoch, newBase, this.queryManager, this.continuousQueryManager, newCube);

    if (this.databaseVersion != null){
      final IInternalDatabaseVersion newDatabaseVersion = rewriteContext.getRewrittenVersion(this.databaseVersion);

      assert newDatabaseVersion != null : this.databaseVersion;

      // The rewritten database version is set without marking, unlike setAndMarkDatabaseVersions.
      newVersion.setDatabaseVersion(newDatabaseVersion);
    }
    return newVersion;
  }

  @Override
  public IDrillthroughExecutor getDrillthroughExecutor() {
    return this.drillthroughExecutor;
  }

  @Override
  public IMissingLocationsSolver getMissingLocationsSolver() {
    return this.queryManager.getMissingLocationsSolver();
  }

  /**
   * @return the query plan monitoring helper
   */
  public QueryPlanMonitoring getQueryPlanMonitoring() {
    return this.queryPlanMonitoring;
  }
}
