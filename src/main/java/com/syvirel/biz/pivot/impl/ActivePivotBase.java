package com.syvirel.biz.pivot.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.impl.DirectedGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.pivot.cube.provider.impl.MultiVersionAggregateProviderHolder;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.context.impl.QueriesTimeLimit;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.impl.FeedHolderFactory;
import com.syvirel.biz.pivot.cube.impl.MultiVersionCube;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCacheStatistics;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryPlanMonitoring;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AgentState;
import com.syvirel.fwk.ordering.ICustomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds a pivot's cube and its derived objects: feed holder factory, location converter and
 * procedure registry. Copies made by spawnEmpty and rewriteBase share the rebuild lock and
 * monitoring services.
 */
public class ActivePivotBase implements IMemoryMonitored, IPivotBaseTreeRewriting<ActivePivotBase> {

	/** Class logger */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotBase.class);

	/** Pivot metadata */
	protected final PivotMetadata metadata;

	/** Pivot shared contexts */
	protected IActivePivotContext context;

	/** Pivot status */
	protected final AgentState status;

	/** Pivot cube */
	protected volatile MultiVersionCube cube;

	/** Data feed holder factory */
	protected volatile IDataFeedHolderFactory feedHolderFactory;

	/** Location converter factory */
	protected ILocationConverterFactory locationConverterFactory;

	/** Time supplier */
	protected final ITimeSupplier clock;

	/** Domain dictionary provider. */
	protected final IDomainDictionaryProvider dictionaryProvider;

	/** Build lock */
	protected final Semaphore rebuildLock;
	/** Datastore schema selection session */
	private final IActivePivotSchemaSelectionSession selectionSession;
	/** Partition management strategy manager */
	private final IPartitioningManager partitioningManager;
	/**
	 * Holds procedures in dependency-visit order. It stays null until initializeCube or the
	 * copying constructor sets it.
	 */
	private List<? extends AnalysisProcedureConfiguration> aggregationProceduresRegistry;

	/**
	 * Contains statistics related to query plan.
	 */
	private final QueryPlanMonitoring queryPlanMonitoring;

	/**
	 * Contains statistics related to Aggregates cache.
	 */
	private final AggregatesCacheStatistics aggregatesCacheStatistics;

	/**
	 * Manages the listeners.
	 */
	private final ActivePivotListenersManager listenersManager;

	/**
	 * Constructor.
	 *
	 * @param id
	 *            the pivot identifier
	 * @param description
	 *            the pivot description
	 * @param selectionSession
	 *            the content database selection
	 * @param partitioningManager
	 *            the partitioning manager
	 * @param clock
	 *            the clock
	 * @param dictionaryProvider
	 *            the domain dictionary provider
	 * @param queryPlanMonitoring
	 *            the query plan monitoring
	 * @param aggregatesCacheStatistics
	 *            the aggregates cache statistics
	 * @param listenersManager
	 *            the listeners manager
	 */
	public ActivePivotBase(String id,
			IActivePivotDescription description,
			IActivePivotSchemaSelectionSession selectionSession,
			IPartitioningManager partitioningManager,
			ITimeSupplier clock,
			IDomainDictionaryProvider dictionaryProvider,
			QueryPlanMonitoring queryPlanMonitoring,
			AggregatesCacheStatistics aggregatesCacheStatistics,
			ActivePivotListenersManager listenersManager) {
		this.queryPlanMonitoring = queryPlanMonitoring;
		this.aggregatesCacheStatistics = aggregatesCacheStatistics;
		this.listenersManager = listenersManager;
		this.metadata = new PivotMetadata(id, description);
		this.clock = clock;
		this.dictionaryProvider = dictionaryProvider;
		this.selectionSession = selectionSession;
		this.status = new AgentState();
		// A single permit, so at most one holder at a time.
		this.rebuildLock = new Semaphore(1);
		this.partitioningManager = partitioningManager;
	}

	/**
	 * Constructor.
	 *
	 * @param metadata
	 *            pivot metadata
	 * @param selectionSession
	 *            the content database selection
	 * @param rebuildLock
	 *            rebuild lock
	 * @param status
	 *            pivot status
	 * @param context
	 *            context values
	 * @param cube
	 *            pivot cube
	 * @param feedHolderFactory
	 *            pivot data feed holder factory
	 * @param locationConverterFactory
	 *            location converter factory
	 * @param clock
	 *            timestamp clock
	 * @param partitioningManager
	 *            partitioning manager
	 * @param aggregationProceduresRegistry
	 *            registry of the aggregation procedures
	 * @param dictionaryProvider
	 *            the domain dictionary provider
	 * @param listenersManager
	 *            the listeners manager
	 * @param queryPlanMonitoring
	 *            the query plan monitoring
	 * @param aggregatesCacheStatistics
	 *            the aggregates cache statistics
	 */
	protected ActivePivotBase(
			PivotMetadata metadata,
			IActivePivotSchemaSelectionSession selectionSession,
			Semaphore rebuildLock,
			AgentState status,
			IActivePivotContext context,
			MultiVersionCube cube,
			IDataFeedHolderFactory feedHolderFactory,
			ILocationConverterFactory locationConverterFactory,
			ITimeSupplier clock,
			IPartitioningManager partitioningManager,
			List<? extends AnalysisProcedureConfiguration> aggregationProceduresRegistry,
			IDomainDictionaryProvider dictionaryProvider,
			ActivePivotListenersManager listenersManager,
			QueryPlanMonitoring queryPlanMonitoring,
			AggregatesCacheStatistics aggregatesCacheStatistics) {
		this.metadata = metadata;
		// The same status instance is shared. Later transitions on this instance are seen by the
		// source, and the reverse also holds.
		this.status = status;
		this.context = context;
		this.cube = cube;
		this.feedHolderFactory = feedHolderFactory;
		this.locationConverterFactory = locationConverterFactory;
		// The same semaphore instance is passed on, so spawned and rewritten bases contend for the
		// same single permit.
		this.rebuildLock = rebuildLock;
		this.selectionSession = selectionSession;
		this.clock = clock;
		this.partitioningManager = partitioningManager;
		this.aggregationProceduresRegistry = aggregationProceduresRegistry;
		this.dictionaryProvider = dictionaryProvider;
		this.listenersManager = listenersManager;
		this.queryPlanMonitoring = queryPlanMonitoring;
		this.aggregatesCacheStatistics = aggregatesCacheStatistics;
	}

	/**
	 * Replaces the context reference only. Values already set on the previous context are not
	 * carried over.
	 */
	void setContext(IActivePivotContext context) {
		this.context = context;
	}

	/**
	 * @return the pivot identifier
	 */
	public String getId() {
		return metadata.getId();
	}

	/**
	 * @return pivot description
	 */
	protected IActivePivotDescription getDescription() {
		return metadata.getDescription();
	}

	@Override
	public String toString() {
		// Also used in error messages, such as the unknown-hierarchy failure in
		// createAggregationProcedureRegistry.
		return "ActivePivot NEXT [" + getId() + "]";
	}

	/**
	 * @return the context
	 */
	public IActivePivotContext getContext() {
		return context;
	}

	/**
	 * Builds the cube aggregate provider holder.
	 * 
	 * @param description
	 *            the aggregate provider definition
	 * @param hierarchies the hierarchies
	 * @return the cube aggregate provider
	 */
	protected IMultiVersionAggregateProviderHolder buildAggregateProviderHolder(
			IAggregateProviderDefinition description,
			List<IMultiVersionHierarchy> hierarchies) {
		final IHierarchicalMapping hierarchicalMapping = HierarchicalMapping.fromSession(hierarchies, selectionSession, dictionaryProvider);
		// The hierarchical mapping comes from the same selection session that is used for provider
		// creation.
		return new MultiVersionAggregateProviderHolder(
				new AggregateProviderCreationParts(
						ProviderCoordinate.global(getId()),
						description,
						hierarchicalMapping,
						hierarchies,
						null,
						null,
						context),
				new AggregateProviderCreationContext(
						selectionSession,
						this.partitioningManager));
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return metadata.getProperties();
	}

	/**
	 * @return the partitioningManager
	 */
	public IPartitioningManager getPartitioningManager() {
		return partitioningManager;
	}

	/**
	 * @return the clock
	 */
	public ITimeSupplier getClock() {
		return clock;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.cube.getMemoryStatistic();
	}

	public IAgent.State getStatus() {
		return status.getState();
	}

	public void start() throws AgentException {
		// doStart runs inside the status transition toward STARTED, with INIT listed as the
		// accepted prior state. A license failure therefore propagates out of the transition.
		status.transitionState(
				(from, to) -> doStart(),
				IAgent.State.STARTED, IAgent.State.INIT);
	}

	public void stop() throws AgentException {
		// Stop is accepted from either INIT or STARTED.
		status.transitionState(
				(from, to) -> doStop(),
				IAgent.State.STOPPED, IAgent.State.INIT, IAgent.State.STARTED);
	}

	protected void doStart() throws AgentException {
		// Validate the license
		this.assertValidLicense();
	}

	protected void doStop() throws AgentException {
		// Clear the reference to the cube
		this.cube = null;
	}

	/**
	 * @return the cube
	 */
	public IMultiVersionCube getCube() {
		return cube;
	}

	/**
	 * Validates the shared contexts and then initializes all shared contexts.
	 * 
	 * @throws AgentException if the validation or the initialization of a {@link ICalculatedDrillthroughColumnDescription} fails
	 */
	protected final void initializeSharedContexts() throws AgentException {
		// Each value is validated just before it is set. A failure leaves the values already
		// processed in the loop registered.
		for (IContextValue cv : getDescription().getSharedContexts().getValues()) {
			validateContextValue(cv);
			// Registers the value under its own declared interface, which is why the unchecked
			// cast is needed.
			Class<IContextValue> contextInterface = (Class<IContextValue>) cv.getContextInterface();
			this.context.setShared(contextInterface, cv);
		}
	}

	private void validateContextValue(IContextValue cv) {
		// Drillthrough properties are validated only when a selection session exists. Other
		// context values pass through unchecked.
		if (cv instanceof IDrillthroughProperties && this.selectionSession != null) {
			final IDrillthroughProperties dp = (IDrillthroughProperties) cv;
			List<String> nativeFields = this.selectionSession.getCubeSelection().getFields().stream()
					.map(AliasedField::getAlias)
					.collect(Collectors.toList());
			Set<String> availableColumns = new HashSet<>(nativeFields);
			if (dp.getCalculatedColumns() != null) {
				// Names are collected in a first pass so that a calculated column may depend on
				// one declared after it. A duplicate name fails immediately.
				final Map<String, ICalculatedDrillthroughColumnDescription> map = new HashMap<>();
				for (ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
					if (map.put(plugin.getName(), plugin) != null) {
						throw new IxdaRoRuntimeException("The calculated column name: " + plugin.getName() + " is already used in another calculated column.");
					}
				}
				for (ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
					plugin.validate();
					if (plugin.getUnderlyingFields() != null) {
						// Only columns that declare underlying fields are dependency-checked,
						// starting from an empty stack.
						CalculatedDrillthroughColumnDescription.checkDependencies(plugin, map, nativeFields, new Stack<>());
					}
					// Calculated names are added so hidden columns and comparator objects may
					// refer to them without a warning.
					availableColumns.add(plugin.getName());
				}
			}
			if (dp.getCalculatedColumnSets() != null) {
				for (ICalculatedDrillthroughColumnSetDescription plugin : dp.getCalculatedColumnSets()) {
					plugin.validate();
				}
			}
			// Checks that the comparators and hiddenColumns are on active columns
			logUnavailableFields(availableColumns, dp.getHiddenColumns(), "the hidden column ");

			// Only custom comparators carry first and last object lists to check.
			if (dp.getHeadersComparator() instanceof ICustomComparator<?>) {
				final ICustomComparator<String> comparator = (ICustomComparator<String>) dp.getHeadersComparator();
				logUnavailableFields(availableColumns, comparator.getFirstObjects(), "the drillthrough header comparator's first object ");
				logUnavailableFields(availableColumns, comparator.getLastObjects(), "the drillthrough header comparator's last object ");
			}
		}
	}

	private void logUnavailableFields(Set<String> available, Collection<String> toCheck, String component) {
		// A null collection means nothing to check.
		if (toCheck == null) {
			return;
		}
		for (String column : toCheck) {
			if (!available.contains(column)) {
				LOGGER.warning("For pivot "
						+ getId()
						+ ", "
						+ component
						+ column
						+ " is not present in the schema selection nor in the post-processed columns. Available fields are "
						+ available
						+ ".");
			}
		}

	}

	/**
	 * Initializes the cube, its data feed holder factory, the aggregation procedures registry and the location converter factory.
	 * 
	 * @param mvDimensions
	 *            the dimensions. If <code>null</code> they will be created from the description.
	 */
	protected void initializeCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) {

		// Create dimensions
		if (mvDimensions == null) {
			// If dimensions are null, create them.
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> newDimensions = new ArrayList<>();
			// Only taken when the caller supplies no dimensions.
			createDimensions(newDimensions);
			mvDimensions = newDimensions;

		}
		// Hierarchies are extracted before the cube exists because the aggregate provider holder
		// is needed to create it.
		final List<IMultiVersionHierarchy> hierarchies = HierarchiesUtil.extractMvHierarchies(mvDimensions);

		// Create cube
		// Set cube references
		IMultiVersionAggregateProviderHolder aggregateProviderHolder =
				this.buildAggregateProviderHolder(this.getDescription().getAggregateProvider(), hierarchies);

		// The cube must exist before the feed holder factory, the procedure registry and the
		// location converter are built, since all three read its dimensions or hierarchies.
		this.cube = this.createCube(mvDimensions, aggregateProviderHolder);
		this.feedHolderFactory = createFeedHoldFactory(this.getId(), this.cube, selectionSession);
		this.aggregationProceduresRegistry = createAggregationProcedureRegistry(this.cube.getHierarchies(), this.getDescription().getAggregationProcedures());

		// Location converter factory
		locationConverterFactory = new LocationConverterFactory(this.cube.getHierarchies());

	}

	/**
	 * Create the {@link IDataFeedHolderFactory}
	 * 
	 * @param pivotId
	 *            the pivot id
	 * @param cube
	 *            the cube
	 * @param selectionSession
	 *            the schema selection session
	 * @return the data feed holder factory to be used by this pivot.
	 */
	protected IDataFeedHolderFactory createFeedHoldFactory(
			final String pivotId,
			final IMultiVersionCube cube,
			IActivePivotSchemaSelectionSession selectionSession) {
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions = cube.getDimensions();
		IMultiVersionAggregateProviderHolder aggregateProvider = cube.getAggregateProvider();
		// Without a selection session, the test factory is built from the dimensions and aggregate
		// provider only.
		if (null != selectionSession) {
			final ISelectionMapping mapping = selectionSession.getSelectionMapping();
			// The accumulator mutates the single seed HashMap, so this reduction must stay
			// sequential. The combiner is not meant to merge partial maps. Measure hierarchies are
			// skipped, and hierarchies with no view id in the mapping get no entry.
			final Map<StreamingViewId, List<HierarchyIdentifier>> feedToHierMapping = mvDimensions.stream()
					.flatMap(dimension -> dimension.getHierarchies().stream())
					.filter(hierarchy -> !HierarchiesUtil.isMeasureHierarchy(hierarchy))
					.map(hierarchy -> hierarchy.getHierarchyInfo().getIdentifier())
					.reduce(new HashMap<>(), (result, identifier) -> {
						final StreamingViewId hierarchyViewId = mapping.getHierarchyViewId(pivotId, identifier);
						if (null != hierarchyViewId) {
							result.computeIfAbsent(hierarchyViewId, k -> new ArrayList<>()).add(identifier);
						}
						return result;
					}, StreamUtil.noParallelReduction());

			final HashMap<ProviderCoordinate, StreamingViewId> providerToFeedMapping = new HashMap<>();
			// Every partial provider gets an entry, even when its view id is null, because HashMap
			// accepts null values.
			for (Map.Entry<ProviderCoordinate, IAggregatedSelection> entry : mapping.getPartialProviderSelections().entrySet()) {
				final StreamingViewId selectionId = mapping.getPartialProviderViewId(entry.getKey());
				providerToFeedMapping.put(entry.getKey(), selectionId);
			}

			return new FeedHolderFactory(mvDimensions, aggregateProvider, mapping.getFactViewId(pivotId), feedToHierMapping, providerToFeedMapping, mapping, selectionSession.getCubeStreamedView());
		} else {
			return FeedHolderFactory.forTests(mvDimensions, aggregateProvider);
		}
	}

	/**
	 * Creates the aggregation procedures registry from their descriptions.
	 * 
	 * @param hierarchies
	 *            the list of hierarchies through which ordinals will be resolved.
	 * @param procedures
	 *            the collection of procedure descriptions.
	 * @return the list of registered aggregation procedures.
	 */
	protected List<AnalysisProcedureConfiguration> createAggregationProcedureRegistry(
			List<? extends IMultiVersionHierarchy> hierarchies,
			Collection<IAnalysisAggregationProcedureDescription> procedures) {
		// Procedures must not be null. An empty collection yields an immutable empty list.
		if (!procedures.isEmpty()) {
			final Collection<AnalysisProcedureConfiguration> axes = new ArrayList<>();
			// Keys are the dimension-and-hierarchy descriptions, and values are the ordinals.
			// Collectors.toMap throws IllegalStateException if two hierarchies produce the same
			// description.
			final Map<String, Integer> ordinalIndex = hierarchies.stream().collect(
					Collectors.toMap(
							h -> HierarchyIdentifier.toDescription(h.getHierarchyInfo().getDimensionInfo().getName(), h.getName()),
							IHierarchy::getOrdinal));
			for (final IAnalysisAggregationProcedureDescription description : procedures) {
				final IAnalysisAggregationProcedure.IFactory<?> factory = IAnalysisAggregationProcedure.IFactory.getFactory(description.getPluginKey());
				// A single unknown hierarchy name aborts the whole registry. An empty handled list
				// gives an empty ordinal array.
				final int[] hierarchyOrdinals = description.getHandledHierarchies().stream().mapToInt(specification -> {
					final Integer index = ordinalIndex.get(specification);
					if (index != null) {
						return index;
					} else {
						throw new IllegalStateException("The hierarchy " + specification + " cannot be found in " + this);
					}
				}).toArray();
				axes.add(new AnalysisProcedureConfiguration(description, factory, hierarchyOrdinals));
			}
			return orderAggregationProcedures(axes);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Sorts the aggregation procedures in DAG order.
	 * 
	 * @param unsortedProcedures
	 *            the unsorted aggregation procedures.
	 * @return the list of procedure configurations, ordered along the dependencies between their hierarchies.
	 */
	private List<AnalysisProcedureConfiguration> orderAggregationProcedures(Collection<AnalysisProcedureConfiguration> unsortedProcedures) {
		// Zero or one procedure needs no ordering. A List input is returned as the same instance
		// rather than copied.
		if (unsortedProcedures.size() <= 1) {
			return unsortedProcedures instanceof List ? (List<AnalysisProcedureConfiguration>) unsortedProcedures : new ArrayList<>(unsortedProcedures);
		}
		final DirectedGraph<AnalysisProcedureConfiguration, Void, Object> graph = new DirectedGraph<>();
		// Maps each handled hierarchy to the procedure that handles it. Collectors.toMap throws
		// IllegalStateException if one description lists the same hierarchy twice. If two
		// procedures handle the same hierarchy, putAll keeps the later one, so that procedure
		// becomes the only dependency target for it.
		final Map<HierarchyIdentifier, AnalysisProcedureConfiguration> hierarchyMapping = unsortedProcedures.stream()
				.map(p -> p.description.getHandledHierarchies().stream().map(HierarchyIdentifier::fromDescription).collect(Collectors.toMap(Function.identity(), c -> p)))
				.reduce(new HashMap<>(), (m1, m2) -> {
					m1.putAll(m2);
					return m1;
				});
		// Every procedure is added as a node before any edge, so procedures without dependencies
		// still show up in the visit output.
		unsortedProcedures.forEach(p -> graph.put(p, null));
		// Link the dependant nodes.
		unsortedProcedures.forEach(p -> p.description.getUnderlyingLevels().stream()
				.map(LevelIdentifier::fromDescription)
				.map(l -> l.parent)
				.forEach(h -> {
					final AnalysisProcedureConfiguration dependency = hierarchyMapping.get(h);
					if (dependency != null) {
						graph.setEdge(p, dependency, h);
					}
				}));
		// Cycles are rejected here, before the visit, so the failure carries a readable message
		// instead of a VisitException.
		if (!graph.isAcyclic()) {
			throw new IllegalStateException("There is a circular dependency between the aggregation procedures of this application.");
		}
		try {
			final List<AnalysisProcedureConfiguration> orderedProceduresList = new ArrayList<>();
			final DirectedGraphVisitOrganizer visitor = new DirectedGraphVisitOrganizer();
			// Collect the procedures in visit order
			visitor.accept(graph, (key, value) -> orderedProceduresList.add(key), IDirectedGraphVisitor.VisitDirection.INDIRECT);
			return orderedProceduresList;
		} catch (VisitException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Create a new list of {@link IAnalysisAggregationProcedure} based on the {@link #aggregationProceduresRegistry}.
	 * 
	 * @param pivotVersion
	 *            the pivot version on which to base the procedure creation.
	 * @return the list of procedures.
	 */
	List<IAnalysisAggregationProcedure<?>> createAggregationProceduresForVersion(IActivePivotVersion pivotVersion) {
		// The registry must already be set by initializeCube or the copying constructor.
		if (!this.aggregationProceduresRegistry.isEmpty()) {
			final IAggregationHierarchyCreationContext creationContext = new AggregationHierarchyCreationContext(pivotVersion);
			final List<? extends IHierarchy> hierarchies = pivotVersion.getHierarchies();
			final List<IAnalysisAggregationProcedure<?>> procedures = new ArrayList<>(this.aggregationProceduresRegistry.size());
			for (final AnalysisProcedureConfiguration configuration : aggregationProceduresRegistry) {
				final Collection<IHierarchy> handledHierarchies;
				// Ordinals were resolved against the cube hierarchies when the registry was built.
				// They are used as indexes into this version's hierarchy list, so both lists must
				// share the same ordering. For example, ordinals {2, 5} pick the hierarchies at
				// positions 2 and 5.
				if (configuration.hierarchyOrdinals.length > 0) {
					handledHierarchies = new ArrayList<>(configuration.hierarchyOrdinals.length);
					for (final int index : configuration.hierarchyOrdinals) {
						handledHierarchies.add(hierarchies.get(index));
					}
				} else {
					handledHierarchies = Collections.emptyList();
				}
				// Each call creates new procedure instances. All procedures of one version share
				// the same creation context.
				procedures.add(configuration.factory.create(configuration.description, handledHierarchies, creationContext));
			}
			return procedures;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Create a copy of this pivot sharing its metadata, selection session, rebuild lock, status and context, with a newly
	 * initialized cube.
	 *
	 * @return a different instance of Active Pivot Base spawned from these elements.
	 */
	ActivePivotBase spawnEmpty() {
		// The cube-derived fields are passed as null and then filled by initializeCube. The
		// context and rebuild lock are shared by reference.
		final ActivePivotBase spawned = new ActivePivotBase(
				this.metadata,
				this.selectionSession,
				this.rebuildLock,
				this.status,
				this.context,
				null,
				null,
				null,
				this.clock,
				this.partitioningManager,
				null,
				this.dictionaryProvider,
				this.listenersManager,
				this.queryPlanMonitoring,
				this.aggregatesCacheStatistics);
		// Passing null makes the dimensions be rebuilt from the description.
		spawned.initializeCube(null);
		return spawned;
	}

	/** {@inheritDoc} */
	@Override
	public ActivePivotBase rewriteBase(final PivotMultiVersionRewriteContext context) {
		// The existing cube is rewritten in place first, because the feed holder factory, location
		// converter and registry below read its rewritten hierarchies. The returned base shares
		// this same cube instance.
		this.cube.rewriteMultiVersion(context);
		final IActivePivotSchemaSelectionSession newSession = context.getNewSelectionSession();
		final IDataFeedHolderFactory newFeedHolderFactory =
				createFeedHoldFactory(this.getId(), this.cube, newSession);
		final List<? extends IMultiVersionHierarchy> newHierarchies = this.cube.getHierarchies();
		final ILocationConverterFactory newLocationConverterFactory = new LocationConverterFactory(newHierarchies);
		// Procedures come from the new description, not the current one.
		final List<AnalysisProcedureConfiguration> newAggregationProceduresRegistry = createAggregationProcedureRegistry(newHierarchies, context.getNewDescription().getAggregationProcedures());
		return new ActivePivotBase(
				context.getRewrittenBase(this.metadata),
				newSession,
				this.rebuildLock,
				this.status,
				context.getRewrittenBase((ActivePivotContext) this.context),
				this.cube,
				newFeedHolderFactory,
				newLocationConverterFactory,
				this.clock,
				this.partitioningManager,
				newAggregationProceduresRegistry,
				this.dictionaryProvider,
				this.listenersManager,
				this.queryPlanMonitoring,
				this.aggregatesCacheStatistics);
	}

	/**
	 * @param mvDimensions
	 *            the dimensions of the cube
	 * @param aggregateProvider
	 *            the aggregate provider holder
	 * @return a new cube using provided mvDimensions
	 */
	private MultiVersionCube createCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions, final IMultiVersionAggregateProviderHolder aggregateProvider) {
		// The implementation registered for IMultiVersionCube must be a MultiVersionCube, or this
		// cast throws ClassCastException.
		return (MultiVersionCube) Registry.create(IMultiVersionCube.class, this.getId(), mvDimensions, aggregateProvider);
	}

	/**
	 * @param mvDimensions
	 *            the list to which the created dimensions are added
	 */
	private void createDimensions(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) {
		mvDimensions.addAll(this.createDimensionsFactory(this.getDescription(), this.selectionSession).createDimensions());
	}

	/**
	 * Creates the factory that will create the dimensions of this pivot.
	 * <p>
	 * The pivot description is available through {@link #getDescription()}.
	 * 
	 * @param description
	 *            the activepivot description
	 * @param selectionSession
	 *            the schema selection session
	 * @return the dimension factory to be used by this pivot
	 */
	protected ADimensionsFactory createDimensionsFactory(
			final IActivePivotDescription description,
			final IActivePivotSchemaSelectionSession selectionSession) {
		return new DimensionsFactory(this.getId(), description, selectionSession, this.dictionaryProvider);
	}

	private void assertValidLicense() throws InvalidLicenseException {
		if (!this.metadata.isLicenseValid()) {
			throw new InvalidLicenseException("ActivePivot cannot perform the operation because its license is not valid.");
		}
	}

	/**
	 * Assert whether queries can be evaluated.
	 *
	 * @throws AgentException
	 *             if the license is not valid or the pivot is not started
	 */
	void canExecuteQuery() throws AgentException {
		// Validate that the license is valid
		assertValidLicense();

		// Validate the pivot status
		status.assertState(IAgent.State.STARTED);
	}

	/**
	 * @param queriesTimeLimit
	 *            the queries time limit to set
	 */
	public void setQueriesTimeLimit(int queriesTimeLimit) {
		LOGGER.log(Level.INFO, "Changing queries time limit to: " + queriesTimeLimit + " seconds.");
		// The argument is in seconds, so 30 gives a 30-second limit. The log line is written
		// before the value is set, so it appears even if setting fails.
		final IQueriesTimeLimit limit = QueriesTimeLimit.of(queriesTimeLimit, TimeUnit.SECONDS);
		try {
			context.setShared(IQueriesTimeLimit.class, limit);
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so callers see a RuntimeException.
			throw new RuntimeException("An exception occurred trying to set the queries time limit shared context", e);
		}
	}

	public IActivePivotSchemaSelectionSession getSelectionSession() {
		return selectionSession;
	}

	/**
	 * Returns the service in charge of monitoring the query plans built by this pivot.
	 * 
	 * @return the service.
	 */
	public QueryPlanMonitoring getQueryPlanMonitoring() {
		return queryPlanMonitoring;
	}

	/**
	 * @return the aggregatesCacheStatistics
	 */
	public AggregatesCacheStatistics getAggregatesCacheStatistics() {
		return aggregatesCacheStatistics;
	}

	/**
	 * @return the listeners manager.
	 */
	public ActivePivotListenersManager getListenersManager() {
		return listenersManager;
	}

	/**
	 * Ordinals are positions in the cube hierarchy list at the time the registry was built.
	 */
	protected static class AnalysisProcedureConfiguration {
		public final IAnalysisAggregationProcedureDescription description;
		public final IAnalysisAggregationProcedure.IFactory<?> factory;
		/**
		 * The ordinals of the handled hierarchies.
		 */
		public final int[] hierarchyOrdinals;

		/**
		 * Constructor.
		 * 
		 * @param description
		 *            the description the procedure.
		 * @param factory
		 *            the factory of the procedures.
		 * @param hierarchyOrdinals
		 *            the ordinals of the handled hierarchies.
		 */
		public AnalysisProcedureConfiguration(IAnalysisAggregationProcedureDescription description, IAnalysisAggregationProcedure.IFactory<?> factory, int[] hierarchyOrdinals) {
			this.description = description;
			this.factory = factory;
			this.hierarchyOrdinals = hierarchyOrdinals;
		}
	}
}
