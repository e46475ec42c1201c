package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.collections.impl.AppendOnlyCollection;
import com.ixdaro.column.impl.ChunkedColumn;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.column.IColumn;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.LocationBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryContext;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.CachedAggregatesRetrievalCreator;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.PlanningGraphPrinter;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The planning graph where each planned node is represented.
 */
public class PlanningGraph {



  /** Class logger */
  private static final Logger LOGGER = Logger.getLogger(PlanningGraph.class.getName());




  /** Default chunk size for the lists. */
  public static final int DEFAULT_CHUNK_SIZE = 64;


  /** The retriever that created this instance */
  protected final ActivePivotAggregatesRetriever retriever;

  /**
   * Holds all locations once they have been cleansed.
   */
  protected final Dictionary<ILocation> cleansedlocations = new Dictionary<>();

  /**
   * Holds all scope locations once they have been cleansed and simplified.
   */
  protected final IColumn<IScopeLocation> scopeLocations =
      new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /**
   * Reference to the retriever's aggregate cache.
   */
  protected final IAggregatesCache<ICachedAggregates> aggregatesCache;

  /**
   * The query context
   */
  protected final QueryContext queryContext;

  /**
   * Cache for the mapping between measures and analysis aggregation handlers. This is filled
   * lazily, and should be accessed through {@link #getMeasureProcedureMapping()}.
   */
  protected Map<String, IAnalysisAggregationProcedure<?>> measureToProcedureMapping;

  /**
   * Root of all other planning nodes. Its children are the roots of the graph, one per requested
   * retrieval.
   */
  protected final RootNode superRoot = RootNode.superRoot();

  /**
   * Stores all the leaf planning nodes.
   */
  protected final Map<IDependencyKey, ADependencyNode> leafNodes = new HashMap<>();

  /**
   * Stores all the planning nodes that are not leaves: they are the
   * {@link PrimitiveAggregationNode}s and {@link PpNode}s.
   */
  protected final Map<IDependencyKey, ADependencyNode> intermediateNodes = new HashMap<>();

  /** Whether to check for cycles in the retrieval graph */
  protected final boolean detectCycles;

  /**
   * CTOR
   *
   * @param retriever The owner retriever.
   * @param detectCycles Whether to check for cycles in the retrieval graph
   */
  public PlanningGraph(ActivePivotAggregatesRetriever retriever, boolean detectCycles) {
    this.retriever = retriever;
    // A continuous retriever gets no aggregates cache. useCache and getCachedAggregates then skip
    // all cache use.
    this.aggregatesCache =
        retriever.isContinuous() ? null : retriever.getActivePivot().getAggregatesCache();
    this.queryContext = QueryContext.getOrCreateQueryContext(
        retriever.getActivePivot().getContext(),
        this.aggregatesCache);
    this.detectCycles = detectCycles;
  }

  /**
   * Returns the root planning nodes. They represent the user-requested retrievals.
   */
  public Collection<ADependencyNode> getRoots() {
    return superRoot.getChildren();
  }

  /**
   * @return the retriever
   */
  protected ActivePivotAggregatesRetriever getRetriever() {
    return retriever;
  }

  /**
   * @return the leafNodes
   */
  protected Map<IDependencyKey, ADependencyNode> getLeafNodes() {
    return leafNodes;
  }

  /**
   * @return the intermediateNodes
   */
  protected Map<IDependencyKey, ADependencyNode> getIntermediateNodes() {
    return intermediateNodes;
  }


  /**
   * Indicates if a given planning node represents a user-requested location.
   *
   * @param node The planning node to test
   * @return Whether the input node is a top node or not.
   */
  public boolean isTopNode(ADependencyNode node) {
    // This is checked only when assertions are enabled. It tests that the node's key resolves to a
    // node in this graph.
    assert getNode(node.getKey(), ADependencyNode.class) != null
        : "Node " + node + " does not belong to this graph " + PlanningGraph.this;
    return node.isTopLevel;
  }





  public void planRetrievals(Collection<? extends IAggregatesRetrievalDescription> retrievalDescription, final IMeasuresProvider measuresProvider) {
    retrievalDescription.forEach(retrieval -> {
            // Each requested retrieval gets its own root under superRoot. The roots are what
            // getRoots returns.
            RootNode root = RootNode.rootFor(retrieval.getMeasures());
            superRoot.addDependency(root);

            planRetrieval(root, retrieval, measuresProvider);
          }

    );
  }

  protected int mapLocation(ILocation location) {
    return ActivePivotAggregatesRetriever.mapLocation(
        location,
        retriever.getLocationsToScope(),
        cleansedlocations,
        scopeLocations,
        retriever.getHierarchicalMapping());
  }

  protected IScopeLocation mapAndGetStandardLocation(ILocation location) {
    final ILocation underlyingLocation =
        LocationUtil.cleanseLocation(location, retriever.getHierarchicalMapping(), true);

    final int underlyingId = mapLocation(underlyingLocation);
    // Unlike planPpMeasure and planPrimitiveMeasure, which skip a negative id, this method needs a
    // real location and throws.
    if (underlyingId < 0) {
      throw new IllegalStateException(
          "Invalid underlying location from aggregation node " + underlyingLocation);
    }
    return scopeLocations.read(underlyingId);
  }

  protected void planRetrieval(
      final ADependencyNode parent,
      final IAggregatesRetrievalDescription retrievalDescription,
      final IMeasuresProvider measuresProvider) {
    // Check validity of request
    ILocation location = checkRetrievalLocation(retrievalDescription);

    final ICubeFilter filter = retrievalDescription.getFilter();

    // Ensure Join Measures are planned after standard ones
    final List<IMeasureMember> measures =
        new ArrayList<>(retrievalDescription.getMeasures());
    // List.sort is stable, so standard measures keep their relative order and join measures go
    // last, e.g. [J1, A, J2, B] becomes [A, B, J1, J2]. When a join measure is reached, the
    // aggregation node for the scope may already exist with its standard measures, so
    // planExistingAggregationNode can extend it instead of building a second node.
    Collections.sort(measures, Comparator.comparingInt(m -> m instanceof IJoinMeasure ? 1 : 0));

    for (IMeasureMember measure : measures) {
      if (measure == null) {
        throw new IllegalArgumentException(
            "Null measure to retrieve. Asked for location " + location + " by " + parent);
      }

      if (measure instanceof IPostProcessedMeasure) {
        IPostProcessedMeasure ppMeasure = (IPostProcessedMeasure) measure;
        IMeasuresProvider ppMeasuresProvider = getMeasuresProvider(ppMeasure, measuresProvider);
        IPostProcessor pp = ppMeasuresProvider.getPostProcessor(ppMeasure);

        planPpMeasure(parent, location, ppMeasure, pp, ppMeasuresProvider, filter);
      } else {
        planPrimitiveMeasure(parent, location, measure, filter, measuresProvider);
      }
    }
  }

  /**
   * Returns the measure provider for the given measure: the given provider if the measure is one of
   * its additional measures, its underlying provider otherwise.
   *
   * @param measure measure in question
   * @param measuresProvider subcontext measure provider
   * @return measure provider containing the measure, or the underlying measure provider
   */
  protected IMeasuresProvider getMeasuresProvider(IPostProcessedMeasure measure,
      IMeasuresProvider measuresProvider) {
    // An additional measure of the given provider is resolved there. Any other measure is resolved
    // in the underlying provider.
    if (measuresProvider.isAdditionalMeasure(measure.getName())) {
      return measuresProvider;
    }
    return measuresProvider.getUnderlying();
  }

  protected void planPpMeasure(
      final ADependencyNode parent,
      final ILocation location,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      final IMeasuresProvider measuresProvider,
      final ICubeFilter filter) {
    final int locId = mapLocation(location);
    // A negative id marks a total intersection with nothing to retrieve, so no node is planned and
    // the parent gets no dependency.
    if (locId < 0) {
      // This location is a total intersection of the hierarchies, and has no
      // retrievals, nothing to plan
      return;
    }

    // Get or create the planning node for the pp filter and the shifted location
    PpNode node =
        getOrCreatePpNode(
            parent,
            scopeLocations.read(locId),filter,
            measure,
            postProcessor,
            measuresProvider);
    parent.addDependency(node);
  }

  /**
   * Plans a single primitive measure, i.e. a measure which can be retrieved directly from cube
   * storage entities, as opposed to a post-processed measure.
   *
   * @param parent The parent dependency for the measure.
   * @param location The location containing at least one coordinate.
   * @param measure The primitive measure to retrieve in the location.
   * @param filter The filter scope for the measure.
   * @param measuresProvider The provider of the measure definitions.
   */
  protected void planPrimitiveMeasure(
      final ADependencyNode parent,
      final ILocation location,
      final IMeasureMember measure,
      final ICubeFilter filter,
      final IMeasuresProvider measuresProvider) {
    final int locId = mapLocation(location);
    if (locId < 0) {
      // This location is a total intersection of the hierarchies, and has no
      // retrievals, nothing to plan
      return;
    }
    final IScopeLocation scope = scopeLocations.read(locId);
    {
      // Is there already a node computing a null intersection?
      EmptyNode existingEmptyNode = getEmptyNode(scope,filter);
      // Once a scope and filter are known to give an empty result, every later measure for them
      // joins the same EmptyNode and nothing else is planned.
      if(existingEmptyNode!=null) {
        // We don't even need to create a node in that case.
        parent.addDependency(existingEmptyNode);
        existingEmptyNode.measures.add(measure);
        return;
      }
    }

    // No reuse possible, we have to build all of that from scratch. Let's see on what it depends.

    final IHierarchicalMapping hierarchicalMapping = retriever.getHierarchicalMapping();
    final IActivePivotContext context = retriever.getActivePivot().getContext();
    final ISubCubeProperties security = ISubCubeProperties.getFromContext(context);

    ICubeFilter securityAndFilters = CubeFilter.computeSecurityAndFilter(security,
        filter);
    // Collect the analysis hierarchies expressed in the location, with the depth at which they
    // are expressed.
    TIntObjectMap<LocationUtil.HasAnalysisLevelCoordinatesResult> presentAnalysisHierarchies =
        LocationUtil.collectExpressedAnalysisHierarchies(scope.getCleansedLocation(),
            CubeFilter.getUnderlyingSubCube(securityAndFilters), hierarchicalMapping);

    boolean hasAnalysisCoordinates = !presentAnalysisHierarchies.isEmpty();

    // A primitive node is enough only when no analysis hierarchy is expressed and the measure is
    // not a join measure. Either condition requires an aggregation node.
    if (!hasAnalysisCoordinates&&!(measure instanceof IJoinMeasure)) {
      // Simple use case we create a PrimitiveNode.
      PrimitiveNode node = getOrCreatePrimitiveNode(scope,filter, measure);
      parent.addDependency(node);
    } else {
      // Check if there are already aggregation nodes planned for this scope
      PrimitiveAggregationDependencyKey key =
          new PrimitiveAggregationDependencyKey(scope, filter);
      // Only intermediateNodes is searched, since aggregation nodes are never stored with the
      // leaves.
      PrimitiveAggregationNode existingNode = getNode(key, intermediateNodes, PrimitiveAggregationNode.class);

      if (existingNode == null) {
        planNewAggregationNode(parent, scope, measure, filter, measuresProvider, securityAndFilters,
            presentAnalysisHierarchies);

      } else {
        planExistingAggregationNode(parent, existingNode, measure, measuresProvider,
            securityAndFilters);
      }

      // After planning, the scope must have either an aggregation node or an EmptyNode.
      assert getNode(key, intermediateNodes, PrimitiveAggregationNode.class) != null
          || getEmptyNode(scope,filter) != null
          : "No primitive node created for {scope: " + scope + ", filter: " + filter + ", measure: "
              + measure;
    }
  }

  protected void planNewAggregationNode(
      final ADependencyNode parent,
      final IScopeLocation scope,
      final IMeasureMember measure,
      final ICubeFilter filter,
      final IMeasuresProvider measuresProvider,
      final ICubeFilter securityAndFilters,
      final TIntObjectMap<LocationUtil.HasAnalysisLevelCoordinatesResult> presentAnalysisHierarchies) {

    final Collection<IAnalysisAggregationProcedure<?>> aggregationProcedures =
        new ArrayList<>();

    final Collection<IMeasureMember> standardMeasures;
    final IJoinMeasure<?, ?> joinMeasure;
    final boolean joinMeasureRequested;
    if (measure instanceof IJoinMeasure) {
      joinMeasureRequested = true;
      joinMeasure = (IJoinMeasure) measure;
      // For a join measure, the standard list starts empty and receives only the measures
      // procedures add.
      standardMeasures = new ArrayList<>();
    } else {
      joinMeasureRequested = false;
      joinMeasure = null;
      // The list must be mutable because procedures may append underlying measures to it.
      standardMeasures = QfsArrays.mutableList(measure);
    }
    // First, collect procedures and build the request scope: this will be the aggregation
    // location
    final IScopeLocation prefetchLocation =
        collectAggregationHierarchies(retriever.getActivePivot().getAnalysisAggregationProcedures(),
            scope, securityAndFilters, joinMeasure, standardMeasures,
            aggregationProcedures);
    // Reduce the presentAnalysisHierarchies map to discard hierarchies that will be retrievable
    // from the node
    for (IAnalysisAggregationProcedure<?> procedure : aggregationProcedures) {
      // Hierarchies handled by a selected procedure are resolved by the aggregation node itself,
      // so they no longer block its creation.
      for (IHierarchy hierarchy : procedure.getHandledHierarchies()) {
        presentAnalysisHierarchies.remove(hierarchy.getOrdinal());
      }
    }

    IMeasureMember nodeMeasure;
    final ADependencyNode emptyJoinNode;
    // A join measure that no procedure handles gets no measure on the aggregation node. The node
    // then depends on the primitive node already planned for this scope and filter, if there is
    // one, and otherwise on the single shared empty external node.
    if (joinMeasureRequested && aggregationProcedures.isEmpty()) {
      // No procedure handles the join measure: the node depends either on the existing primitive
      // node or on the empty external node.
      nodeMeasure = null;
      DependencyKey key = new PrimitiveDependencyKey(scope, filter);
      PrimitiveNode node = getNode(key, PrimitiveNode.class);
      if (node == null) {
        emptyJoinNode = getOrCreateEmptyExternalNode(joinMeasure);
      } else {
        emptyJoinNode = node;
      }
    }else{
      emptyJoinNode = null;
      nodeMeasure = joinMeasure;
    }

    // forEachValue returns true for an empty map, so the node is also built when every analysis
    // hierarchy was handled by a procedure. A single hierarchy still expressed below its top level
    // sends the measure to an EmptyNode instead.
    if (presentAnalysisHierarchies.forEachValue(depth -> depth == LocationUtil.HasAnalysisLevelCoordinatesResult.TOP_LEVEL)) {
      // All the remaining analysis hierarchies are expressed at their top level, so the node can
      // be built.

      // We create the node.
      final PrimitiveAggregationNode aggregationNode =
          getOrCreatePrimitiveAggregationNode(scope, filter,nodeMeasure);
      parent.addDependency(aggregationNode);
      if(emptyJoinNode != null){
        aggregationNode.addDependency(emptyJoinNode);
      }
      // Set its prefetch location
      aggregationNode.setPrefetchLocation(prefetchLocation, this);
      // The prefetch location and filter are set before dependencies are planned, since
      // planAggregationNodeDependencies plans pp measures at the node's underlying scope and
      // filter.
      aggregationNode.setSubCubeFilter(filter, this);
      // Add the procedures
      aggregationNode.aggregationProcedures.addAll(aggregationProcedures);
      // The planning root is set before dependencies are planned, because pp measures are planned
      // under it.
      aggregationNode.planningRoot = new PrimitiveAggregationNode.AggregationPlanningNode();

      // Add the PP measures dependencies and the underlying measures
      planAggregationNodeDependencies(aggregationNode, standardMeasures, measuresProvider);
      // We still need to add the aggregated measures as the PP ones will never triggers them.
      aggregationNode.underlyingMeasures.addAll(standardMeasures);
    }else{
      // We don't know how to create an aggregation node on that. So we plan the node as an empty one. It will be up to its parent to provide the aggregations.
      EmptyNode emptyNode = getOrCreateEmptyNode(scope,filter,measure);
      parent.addDependency(emptyNode);
    }
  }

  protected void planExistingAggregationNode(
      final ADependencyNode parent,
      final PrimitiveAggregationNode existingNode,
      final IMeasureMember measure,
      final IMeasuresProvider measuresProvider,
      final ICubeFilter securityAndFilters) {
    parent.addDependency(existingNode);

    // Check if the measure is already covered
    if (existingNode.measures.contains(measure)) {
      // Nothing to do
      return;
    }

    // A non-join measure only needs to be added to the node's measures.
    if (!(measure instanceof IJoinMeasure)) {
      // Simple case, nothing will get added so we just add the measure
      existingNode.measures.add(measure);
      return;
    }

    // We have to plan an additional join measure
    // Obtain all the measures that were planned until now
    final Collection<IMeasureMember> standardMeasures =
        new HashSet<>();
    // Add all the measures that were already planned
    for (IMeasureMember m : existingNode.measures) {
      if (!(m instanceof IJoinMeasure)) {
        standardMeasures.add(m);
      }
    }

    // Which procedure handles this measure?
    final IAnalysisAggregationProcedure<?> measureProcedure =
        (IAnalysisAggregationProcedure<?>) getMeasureProcedureMapping()
            .get(measure.getName());

    // Collect the procedures up to the one handling the measure and build them again.
    final List<IAnalysisAggregationProcedure<?>> collectedProcedures =
        new ArrayList<IAnalysisAggregationProcedure<?>>();

    final List<? extends IAnalysisAggregationProcedure<?>> proceduresToConsider =
        collectProcedureAndDependencies(measureProcedure);

    final IScopeLocation prefetchLocation =
        collectAggregationHierarchies(proceduresToConsider, existingNode.prefetchLocation,
            securityAndFilters, (IJoinMeasure) measure, standardMeasures,
            collectedProcedures);

    // If we added a measure, at least some procedure should be depending on it.
    // If not, then the measure is unknown to any procedure so far.
    if (!collectedProcedures.isEmpty()) {
      // Now we finishing setting our stuff on this node.
      existingNode.measures.add(measure);
      existingNode.aggregationProcedures.addAll(collectedProcedures);

      // Set its prefetch location
      boolean changedPrefetch = existingNode.setPrefetchLocation(prefetchLocation, this);
      // A changed prefetch location invalidates everything planned under the old planning root.
      // All measures are planned again under a fresh root, and the old subgraph is dropped only
      // afterwards, so getOrCreate lookups can still find and reuse its nodes while the new plan
      // is built.
      if (changedPrefetch) {
        PrimitiveAggregationNode.AggregationPlanningNode previousPlanningNode =
            existingNode.planningRoot;
        // We need a new planning node as the prefetching location has changed.
        existingNode.planningRoot = new PrimitiveAggregationNode.AggregationPlanningNode();
        // Instead of trying to be clever, we add all the copy of all the measures that the node already has to the new one.
        standardMeasures.addAll(existingNode.underlyingMeasures);
        // We trigger the planning of all the measures, including the ones we must add.
        planAggregationNodeDependencies(existingNode, standardMeasures, measuresProvider);
        // Now we can remove the previous graph
        previousPlanningNode.recursivelyRemoveChildrenFromGraph(this);
      } else {
        // Without a prefetch change, the old plan stays valid. Only measures the node does not
        // already hold are planned, e.g. planned {A, B} plus procedure-added {B, C} plans only C.
        standardMeasures.removeAll(existingNode.measures);
        // We trigger the planning of all the new measures.
        planAggregationNodeDependencies(existingNode, standardMeasures, measuresProvider);
      }
    } else {
      return;
    }
  }

  protected List<IAnalysisAggregationProcedure<?>> collectProcedureAndDependencies(
      IAnalysisAggregationProcedure<?> procedure) {
    List<IAnalysisAggregationProcedure<?>> procedures =
        retriever.getActivePivot().getAnalysisAggregationProcedures();
    // Firstly we obtain the index of the procedure responsible for the join measure
    int index = procedures.indexOf(procedure);
    // The procedure must be one of the pivot's procedures. A negative index would make subList
    // fail.
    assert index >= 0;
    // The result is a view of the procedure list up to and including the given procedure. For
    // example, [P0, P1, P2] with P1 gives [P0, P1].
    return procedures.subList(0, index + 1);
  }

  /**
   * Plans the dependencies of an aggregation node from a set of standard and PP measures.
   *
   * @param aggregationNode The aggregation node for which to plan measures.
   * @param measures The measures to plan as dependencies. No null measure is allowed.
   * @param measuresProvider The provider of the measure definitions. Only used to plan PP
   *        measures.
   */
  protected void planAggregationNodeDependencies(
      final PrimitiveAggregationNode aggregationNode,
      final Collection<IMeasureMember> measures,
      final IMeasuresProvider measuresProvider) {
    for (IMeasureMember standardMeasure : measures) {
      // Pp measures become dependencies under the planning root, at the node's underlying scope
      // and filter. Other measures are read by the node directly.
      if (standardMeasure instanceof IPostProcessedMeasure) {
        IPostProcessedMeasure ppMeasure = (IPostProcessedMeasure) standardMeasure;
        IMeasuresProvider ppProvider = getMeasuresProvider(ppMeasure, measuresProvider);

        // Plan the PP measure
        planPpMeasure(
            aggregationNode.planningRoot,
            aggregationNode.underlyingScope,
            ppMeasure,
            ppProvider.getPostProcessor(ppMeasure),
            ppProvider,
            aggregationNode.underlyingFilter);

      } else {
        // Only non-post-processed measures are kept
        aggregationNode.measures.add(standardMeasure);
      }
    }
  }

  /**
   * Gathers the necessary aggregation procedures to analyse the given aggregation in a subscope.
   * <p>
   * Also updates the given standard measures with additional measures required by the procedures
   * for aggregation. Returns the location to retrieve in the underlying store to perform this
   * aggregation.
   *
   * @param aggregationProcedures The aggregation procedures to consider.
   * @param scope The location of the aggregation.
   * @param securityAndFilters The filter for the retrieval.
   * @param joinMeasure The join measure to aggregate, or null.
   * @param standardMeasures The standard measures to aggregate (may be empty).
   * @param appliedProcedures container where to add all the applied aggregation procedures.
   *
   * @return the location in the underlying store that should be prefetched, or this location if
   *         there is no aggregation procedure.
   */
  protected IScopeLocation collectAggregationHierarchies(
      final List<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      final IScopeLocation scope,
      final ICubeFilter securityAndFilters,
      final IJoinMeasure<?, ?> joinMeasure,
      Collection<IMeasureMember> standardMeasures,
      final Collection<? super IAnalysisAggregationProcedure<?>> appliedProcedures) {
    // Without procedures, the scope itself is returned and no measure is added.
    if (!aggregationProcedures.isEmpty()) {
      final IActivePivotVersion pivot = retriever.getActivePivot();
      final Collection<IMeasureMember> measureCollector =
          new AppendOnlyCollection<>(standardMeasures);
      final LocationBuilder prefetchBuilder =
          new LocationBuilder(
              scope.getCleansedLocation(), LocationBuilder.OperationFlag.EXPAND);

      // Procedures are visited from last to first. Each one may widen prefetchBuilder and append
      // underlying measures, so every procedure sees the scope as already expanded by the
      // procedures after it in the list.
      for (Iterator<? extends IAnalysisAggregationProcedure<?>> it = QfsLists.reverseIterator(aggregationProcedures);
          it.hasNext();) {
        IAnalysisAggregationProcedure<?> ah = it.next();
        final boolean impacted = ah.buildRequestScope(
            prefetchBuilder,
            securityAndFilters,
            joinMeasure,
            pivot,
            measureCollector);
        if (impacted) {
          appliedProcedures.add(ah);
        }

      }
      // This check runs only after every procedure has had a chance to append measures. Procedures
      // may add primitive or post-processed measures but never join measures, and any join measure
      // found here fails the whole planning.
      for (IMeasureMember standardMeasure : standardMeasures) {
        // Ensure that only specific measures have been passed to the aggregation procedure.
        if (standardMeasure instanceof IJoinMeasure) {
          final Collection<IMeasureMember> badMeasures =
              standardMeasures.stream()
                  .filter(IJoinMeasure.class::isInstance)
                  .collect(Collectors.toList());
          throw new IllegalArgumentException(
              "Aggregation procedures can only add primitive or post-processed measures as underlying for mapping. "
                  + "For location "
                  + scope
                  + ", the following were erroneously added: "
                  + badMeasures);
        }
      }

      final ILocation prefetchLocation =
          prefetchBuilder.buildCleansed(retriever.getHierarchicalMapping());
      final int locId = mapLocation(prefetchLocation);
      return scopeLocations.read(locId);
    }
    return scope;
  }




  /**
   * Returns the node instance responsible for an external datastore prefetch request.
   * <p>
   * If no node responsible for the aggregation request yet exists, it will be created and planned
   * in the graph.
   *
   * @param externalRequest The request for the external datastore node.
   * @return The planning node instance where to plan the request.
   */
  private ExternalNode getOrCreateExternalNode(
      final DatabasePrefetchRequest externalRequest) {
    IDependencyKey key = ExternalNode.createKey(externalRequest);
    // External nodes are shared by key, so requests producing equal keys reuse one node.
    return (ExternalNode) leafNodes.computeIfAbsent(key, k -> new ExternalNode(externalRequest));
  }

  private void updateExternalNode(
      ExternalNode externalNode,
      DatabasePrefetchRequest request) {
    // Update external node: add other measures.
    externalNode.request.measures.addAll(request.measures);
    externalNode.updateCompiledQuery(retriever.getActivePivot()
        .retrieveMatchingDatabase()
        .getQueryManager());
  }

  /**
   * Returns the node instance responsible for an empty node aggregation location.
   * <p>
   * If no node responsible for the aggregation request yet exists, it will be created and planned
   * in the graph.
   *
   * @param location The location of the node.
   * @param filter The filter of the node.
   * @param measure The measure to add to the node.
   * @return The empty node.
   */
  protected EmptyNode getOrCreateEmptyNode(final IScopeLocation location,final ICubeFilter filter, IMeasureMember measure) {
    EmptyDependencyKey key = new EmptyDependencyKey(location, filter);
    // Empty nodes are shared by scope and filter. Each call adds its measure to the shared node.
    final EmptyNode node = (EmptyNode) leafNodes.computeIfAbsent(key, k -> new EmptyNode(location,filter));
    node.measures.add(measure);
    return node;
  }


  private ADependencyNode getOrCreateEmptyExternalNode(IJoinMeasure<?,?> measure){
    // Every unhandled join measure in the graph accumulates on this single node.
    EmptyExternalDependencyKey key = EmptyExternalNode.KEY_INSTANCE;
    final EmptyExternalNode node = (EmptyExternalNode) leafNodes.computeIfAbsent(key, k -> new EmptyExternalNode());
    node.measures.add(measure);
    return node;
  }

  /**
   * Returns the node instance responsible for a particular post-processing request.
   * <p>
   * If no node responsible for the request yet exists, a new one will be created.
   *
   * @param parent The parent of the node.
   * @param location The location of the pp measure.
   * @param filter The filter of the retrieval.
   * @param measure The pp measure.
   * @param postProcessor The post-processor of the measure.
   * @param measuresProvider The measure provider where the measure is registered.
   *
   * @return The planning node instance where to plan the request.
   */
  protected PpNode getOrCreatePpNode(ADependencyNode parent,IScopeLocation location, ICubeFilter filter, IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IMeasuresProvider measuresProvider) {
    // Is the node planned ?
    PpNode node = getPostProcessorNode(location, filter, measure, measuresProvider);
    // An existing pp node is reused, so its prefetchers are planned only once.
    if (node != null) {
      return node;
    }

    return createPpNode(parent, location, filter, measure, postProcessor, measuresProvider);
  }

  /**
   * Creates a node for a post-processing request, either from a cached value or by planning its
   * prefetchers.
   *
   * @param parent The parent of the node.
   * @param location The location of the pp measure.
   * @param filter The filter of the retrieval.
   * @param measure The pp measure.
   * @param postProcessor The post-processor of the measure.
   * @param measuresProvider The measure provider where the measure is registered.
   * @return The created node.
   */
  protected PpNode createPpNode(ADependencyNode parent,IScopeLocation location, ICubeFilter filter, IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IMeasuresProvider measuresProvider) {
    // Is the node already in cache?
    // For a pp-node, we only check if we can create the node in cache directly if this node is directly under a
    // top node. Otherwise we will convert the intermediate node to a cache node instead.
    if (getRoots().contains(parent)) {
      ICachedAggregates cachedAggregates = getCachedAggregates(location, measure, filter);
      if (cachedAggregates != null) {
        CachedPpNode node = new CachedPpNode(location, measure, postProcessor,
            measuresProvider, filter, cachedAggregates);
        // A cached pp node has no dependencies, so it is stored with the leaf nodes.
        leafNodes.put(node.getKey(),node);
        return node;
      }
    }

    // No node can be created directly in cache. So we create a PP node and try to see if something could be done during optimisation.
    PpNode node = doCreatePpNode(location, filter, measure, postProcessor, measuresProvider);
    final PpDependencyKey key = node.getKey();
    // The node is registered before its prefetchers are planned, so a retrieval reached again
    // during that planning finds this node instead of creating another.
    intermediateNodes.put(key, node);

    // We have to plan the prefetchers at this stage.
    planPrefetchers(node, postProcessor);

    // If every prefetcher was out of scope, the pp node has no children. It is moved from
    // intermediateNodes to leafNodes, using its own key in both maps.
    if (node.children.isEmpty()) {
      // No dependency added, i.e. all pp prefetchers are out of scope
      // The node is moved from the intermediate nodes to the leaf nodes
      updateNode(node, node, intermediateNodes, leafNodes);
    }

    return node;
  }


  protected PpNode doCreatePpNode(IScopeLocation scope, ICubeFilter filter, IPostProcessedMeasure measure,
      IPostProcessor postProcessor, IMeasuresProvider measuresProvider)
  {
    return new PpNode(scope, filter, measure, postProcessor, measuresProvider);
  }

  /**
   * Creates the needed retrievals so the prefetchers can perform their job.
   *
   * @param node The pp node for which to plan the prefetches.
   * @param postProcessor The post-processor providing the prefetchers.
   */
  protected void planPrefetchers(PpNode node, IPostProcessor postProcessor) {
    final IScopeLocation location = node.location;
    final ICubeFilter filter = node.filter;
    // Get all the prefetchers depending on any of the locations.
    for (IPrefetcher<?> prefetcher : postProcessor.getPrefetchers()) {
      final Collection<? extends IPrefetchRequest<?>> prefetchRetrievalsDescs =
          computePrefetchRequests(prefetcher, location, filter);

      // The prefetch requests are recorded under the prefetcher's name before they are planned as
      // dependencies of the node.
      node.recordPrefetches(prefetcher.getName(), prefetchRetrievalsDescs);

      // This recursion can reach planPpMeasure again, and so build cycles. These are detected only
      // when detectCycles is set.
      prefetchRetrievalsDescs.forEach(retrieval -> planRetrieval(node, retrieval, node.measuresProvider));
    }
  }

  /**
   * Asks a prefetcher what location, measure from its pp measure it needs.
   *
   * @param prefetcher The prefetcher to query.
   * @param location The location.
   * @param filter The filter for the prefetching.
   * @return The result of the prefetcher computation.
   */
  protected Collection<? extends IPrefetchRequest<?>> computePrefetchRequests(
      final IPrefetcher<?> prefetcher,
      final ILocation location,
      final ICubeFilter filter) {
    final IContext ctx = retriever.getActivePivot().getContext();
    // The filter is placed in the context only while the prefetcher runs. The previous one is
    // restored in finally, even when the prefetcher throws.
    final ICubeFilter prevFilter = CubeFilter.setInContext(ctx, filter);
    try {
      return prefetcher.computePrefetches(location, filter);
    } finally {
      CubeFilter.setInContext(ctx, prevFilter);
    }
  }

  /**
   * Getting the cached aggregates.
   *
   * @param location The location.
   * @param measure The measure.
   * @param filter The filter.
   * @return The retrieved cached aggregates.
   */
  protected ICachedAggregates getCachedAggregates(final IScopeLocation location,final IMeasureMember measure, final ICubeFilter filter) {
    final IAggregatesCache<ICachedAggregates> cache = aggregatesCache;
    if (cache != null) {
      // The read lock is held across the discarded check and the lookup, so the cache cannot be
      // discarded between them. It is released on every return path.
      cache.acquireReadLock();
      try {
        if (cache.isDiscarded()) {
          return null;
        }

        final IAggregatesCache.IAggregatesCacheKey key =
            cache.createCacheKey(
                location,
                measure,
                filter,
                retriever.getContextValues(),
                queryContext);
        final ICachedAggregates cachedObject = cache.getValue(key);

        // A value already being computed by this query, or an invalid one, is treated as a cache
        // miss, so the node is planned normally. Any other status returns the cached object.
        switch (CachedAggregatesRetrievalCreator.getStatus(queryContext, cachedObject)) {
          case SAME_QUERY:
            // The value is already being computed by this query.
            LOGGER.log(
                Level.FINE,
                "The aggregate for measure {0} and location {1} is being computed multiple times in the same query",
                new Object[] {key.getMeasure().getName(), key.getLocation()});
            return null;
          case INVALID:
            return null;
          default:
            return cachedObject;
        }
      } finally {
        cache.releaseReadLock();
      }
    }
    return null;
  }


  protected PrimitiveNode getOrCreatePrimitiveNode(IScopeLocation location, ICubeFilter filter, IMeasureMember measure) {
    final DependencyKey key = new PrimitiveDependencyKey(location, filter);
    final PrimitiveNode node = (PrimitiveNode) leafNodes.computeIfAbsent(key, k -> createPrimitiveNode(location,filter));
    // A null measure creates or returns the node without adding anything to it.
    if (measure != null) {
      node.measures.add(measure);
    }
    return node;
  }

  protected PrimitiveNode createPrimitiveNode(final IScopeLocation location, ICubeFilter filter) {
    return new PrimitiveNode(location,filter);
  }

  protected PrimitiveAggregationNode getOrCreatePrimitiveAggregationNode(
      IScopeLocation planLocation, ICubeFilter filter, IMeasureMember measure) {
    final DependencyKey key = new PrimitiveAggregationDependencyKey(planLocation, filter);
    final PrimitiveAggregationNode node =
        (PrimitiveAggregationNode) intermediateNodes.computeIfAbsent(key,
            k -> createPrimitiveAggregationNode(planLocation, filter));
    // A null measure, as planned for an unhandled join measure, creates the node without adding a
    // measure.
    if (measure != null) {
      node.measures.add(measure);
    }
    return node;
  }

  protected PrimitiveAggregationNode createPrimitiveAggregationNode(IScopeLocation planLocation,
      ICubeFilter filter) {
    // The range levels of the plan location are computed once, when the node is created.
    Collection<ILevelInfo> partLevels =
        LocationUtil.computeRangeLevels(planLocation, retriever.getActivePivot().getHierarchies(),
            ArrayList::new);
    return new PrimitiveAggregationNode(planLocation, filter, partLevels);
  }

  /**
   * Checks the validity of a request location.
   *
   * @param retrievalDesc The request location description.
   * @return The location of the request.
   * @throws IxdaRoRuntimeException If the location doesn't have the same number of hierarchies
   *         as the pivot (+1 due to the measures in the location).
   */
  protected ILocation checkRetrievalLocation(IAggregatesRetrievalDescription retrievalDesc)
      throws IxdaRoRuntimeException {
    final ILocation location = retrievalDesc.getLocation();
    // check validity
    final int numHiers = retriever.getActivePivot().getHierarchies().size() - 1; // -1 removes the
                                                                                 // measure hierarchy
    if (location.getHierarchyCount() != numHiers) {
      throw new IxdaRoRuntimeException(location
          + " does not have the same number of hierarchies ("
          + location.getHierarchyCount()
          + " hierarchies) as the pivot ("
          + numHiers
          + "hierarchies).");
    }
    return location;
  }

  /**
   * Completes the planning: checks for cycles if required, finalizes the aggregation nodes, then
   * optimizes the graph and picks the providers and partitioning of its nodes.
   */
  public void completePlanning() {
    // Validate the graph
    if (detectCycles) {
      // Order matters in this sequence. Cycles are checked on the graph as planned. Finalization
      // adds the external and underlying primitive nodes that merging, caching, range sharing and
      // partitioning then work on.
      checkForCycles();
    }

    // Ensures the aggregation nodes are correctly planned
    finalizeAggregationNodesPlanning();

    // Merge all the retrievals which can be merged.
    mergePrimitiveRetrievals();
    // The cache is consulted only after primitive retrievals have been merged, so it sees the
    // merged nodes.
    useCache();

    applyRangeSharing();
    // Pick the providers and partitioning for the planning nodes.
    selectProvidersAndPartitioning();
  }

  protected void finalizeAggregationNodesPlanning() {
    // The loop changes intermediateNodes only through the nodes' own fields. External and
    // primitive nodes are created in leafNodes, so iterating intermediateNodes.values() stays
    // valid.
    for (ADependencyNode node : intermediateNodes.values()) {
      if (node instanceof PrimitiveAggregationNode) {
        final PrimitiveAggregationNode aggregationNode = (PrimitiveAggregationNode) node;
        // Collect _all_ the needed dependencies to deal with the external Datastore
        final Collection<IJoinMeasure<?, ?>> joinMeasures = new ArrayList<>();
        final Collection<IMeasureMember> primitiveMeasures = new ArrayList<>();
        // Measures that are neither join nor aggregated, such as post-processed ones, are left out
        // here because they were planned under the planning root.
        for (IMeasureMember measure : aggregationNode.measures) {
          if (measure instanceof IJoinMeasure) {
            joinMeasures.add((IJoinMeasure) measure);
          } else if (measure instanceof IAggregatedMeasure) {
            primitiveMeasures.add(measure);
          }
        }

        // Reorder the procedures in the correct aggregating order
        final List<IAnalysisAggregationProcedure<?>> procedures =
            new LinkedList<>(retriever.getActivePivot().getAnalysisAggregationProcedures());

        // retainAll keeps the order of the pivot's procedure list. For example, pivot order [P0,
        // P1, P2] with node procedures {P2, P0} gives [P0, P2], whatever order they were collected
        // in.
        procedures.retainAll(aggregationNode.aggregationProcedures);

        aggregationNode.aggregationProcedures.clear();
        aggregationNode.aggregationProcedures.addAll(procedures);

        // Plan the retrievals
        // This will perform an external datastore request
        planExternalRetrievals(aggregationNode, aggregationNode.aggregationProcedures,
            joinMeasures);
        // And retrieve the needed measures for analysis aggregation
        planUnderlyingPrimitiveNode(aggregationNode, primitiveMeasures);
        aggregationNode.includingPpPlan();
      }
    }
  }

  /**
   * Returns the mapping between the measures and the
   * {@link IAnalysisAggregationProcedure analysis aggregation procedures} that respond to them.
   *
   * <p>
   * A measure will be missing from the map if it is not exposed by any procedure.
   *
   * @return Map associating measures to the responding procedures.
   */
  protected Map<String, IAnalysisAggregationProcedure<?>> getMeasureProcedureMapping() {
    Map<String, IAnalysisAggregationProcedure<?>> mapping = measureToProcedureMapping;
    // The mapping is built once, on first use, and reused for the rest of the graph's life.
    if (mapping == null) {
      Collection<IAnalysisAggregationProcedure<?>> procedures =
          retriever.getActivePivot().getAnalysisAggregationProcedures();
      if(procedures.isEmpty()){
        // With no procedures, an empty immutable map is cached, so every lookup returns null.
        mapping = Collections.emptyMap();
      }else{
        mapping = new HashMap<>();
        // If two procedures expose a join measure with the same name, the later procedure in the
        // pivot's list wins the mapping.
        for (IAnalysisAggregationProcedure<?> procedure : procedures) {
          for (IJoinMeasureDescription description : procedure.getDescription().getJoinMeasures()) {
            mapping.put(description.getName(), procedure);
          }
        }
      }
      measureToProcedureMapping = mapping;
    }
    return mapping;
  }

  protected void planUnderlyingPrimitiveNode(PrimitiveAggregationNode aggregationNode, Collection<IMeasureMember> primitiveMeasures) {
    // Ensure we have a measure to retrieve
    final Iterator<IMeasureMember> measureIt = primitiveMeasures.iterator();

    // Even with no primitive measure, the underlying node must retrieve something, so the
    // contributors count measure is used as the first one. Any remaining primitive measures are
    // added to the same node after it is created.
    final IMeasureMember underlyingMeasure =
        measureIt.hasNext() ? measureIt.next() : retriever.getMeasuresProvider().getMeasure("contributors.COUNT");

    // An EmptyNode planned earlier for this scope and filter is replaced by a real primitive node.
    // The dependency on the empty node is dropped first so the aggregation node does not depend on
    // both.
    EmptyNode emptyNode = getEmptyNode(aggregationNode.underlyingScope,aggregationNode.underlyingFilter);
    if(emptyNode!=null){
      aggregationNode.removeDependency(emptyNode);
    }

    PrimitiveNode primitiveNode = getOrCreatePrimitiveNode(
        aggregationNode.underlyingScope,
        aggregationNode.underlyingFilter,
        underlyingMeasure);
    aggregationNode.addDependency(primitiveNode);
    while (measureIt.hasNext()) {
      primitiveNode.measures.add(measureIt.next());
    }
  }

  /**
   * Plans all the external retrievals needed to perform analysis aggregation.
   *
   * <p>
   * This is triggered by asking the
   * {@link IAnalysisAggregationProcedure#getDatabasePrefetches(ILocation, ICubeFilter)} for each
   * given {@link IAnalysisAggregationProcedure}.
   *
   * @param aggregationNode The aggregation node where the measure is retrieved.
   * @param aggregationProcedures The collected aggregation procedures tied to this retrieval.
   * @param joinMeasures The join measures to retrieve from an external database.
   */
  protected void planExternalRetrievals(final PrimitiveAggregationNode aggregationNode,
      final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      final Collection<IJoinMeasure<?, ?>> joinMeasures) {

    // External requests use security combined with the node's filter, which matches how the node's
    // scope was collected.
    final ICubeFilter securityAndFilters =
        CubeFilter.computeSecurityAndFilter(
            ISubCubeProperties.getFromContext(retriever.getActivePivot().getContext()),
            aggregationNode.filter);

    // Retrieve the mapping between the procedures and the measure, this makes it easier to ensure
    // requests all come from the same procedure.
    final Map<String, IAnalysisAggregationProcedure<?>> mapping =
        getMeasureProcedureMapping();

    for (IAnalysisAggregationProcedure<?> procedure : aggregationProcedures) {
      // Obtain all the join measures associated to the procedure
      final Set<IJoinMeasure<?, ?>> relatedMeasures =
          joinMeasures.stream()
              .filter(m -> mapping.get(m.getName()) == procedure)
              .collect(Collectors.toSet());

      Map<String, DatabasePrefetchRequest> requestMap =
          getDatabasePrefetches(procedure, aggregationNode.prefetchLocation, securityAndFilters,
              relatedMeasures);

      for (Map.Entry<String, DatabasePrefetchRequest> entry : requestMap.entrySet()) {
        DatabasePrefetchRequest request = entry.getValue();
        // A null request, or one with neither fields nor measures, creates no external node.
        boolean isEmpty = request == null || (request.fields.isEmpty() && request.measures.isEmpty());
        if (isEmpty) {
          continue;
        }

        for (IJoinMeasure<?, ?> measure : request.measures) {
          // Every measure in a request must be exposed by the procedure that produced it, as given
          // by getMeasureProcedureMapping. Any other measure fails the planning, and the error
          // lists both the offending and the allowed measures.
          if (mapping.get(measure.getName()) != procedure) {
            final Collection<IAggregatedMeasure<?, ?>> badMeasures =
                request.measures.stream()
                    .filter(m -> mapping.get(m.getName()) != procedure)
                    .collect(Collectors.toSet());
            final Collection<String> possibleMeasures =
                procedure.getDescription().getJoinMeasures().stream()
                    .map(IBasicAggregatedMeasureDescription::getName)
                    .collect(Collectors.toList());
            throw new IllegalArgumentException(
                "Cannot add measures into datastore prefetch "
                    + "that are not exposed by the procedure creating the prefetch."
                    + "For request "
                    + request
                    + ", the following measures should not be added: "
                    + badMeasures
                    + "."
                    + "Measures supported by the procedure: "
                    + possibleMeasures);
          }
        }

        // The node may already exist from another aggregation node, so the request's measures are
        // merged into it.
        final ExternalNode externalNode = getOrCreateExternalNode(request);
        updateExternalNode(externalNode, request);
        aggregationNode.addDependency(externalNode);

        // Register the request of the procedure on the aggregation node
        aggregationNode.externalRequests
            .computeIfAbsent(procedure, ignored -> new HashMap<>())
            .putIfAbsent(entry.getKey(), externalNode.request);
      }
    }
  }

  /**
   * Returns the external datastore request to perform.
   *
   * @param procedure The procedure from where the request is asked.
   * @param prefetchLocation The location for which the prefetch is computed.
   * @param filter The filter for the retrieval.
   * @param joinMeasures The join measures to retrieve for this procedure.
   *
   * @return The resulting query prefetch.
   */
  protected Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
      IAnalysisAggregationProcedure<?> procedure,
      ILocation prefetchLocation,
      ICubeFilter filter,
      Set<IJoinMeasure<?, ?>> joinMeasures) {
    Map<String, DatabasePrefetchRequest> requestMap =
        procedure.getDatabasePrefetches(prefetchLocation, filter);

    // Without join measures, the procedure's map is returned untouched and may be null.
    if (joinMeasures.isEmpty()) {
      return requestMap;
    }

    // As we've been told to prefetch join measures, we look for the prefetch
    // corresponding to them.
    DatabasePrefetchRequest prefetchForJoinMeasures
        = requestMap != null ? requestMap.get("main") : null;

    if (prefetchForJoinMeasures == null) {
      throw new IllegalStateException(procedure
          + " should have returned a "
          + DatabasePrefetchRequest.class.getSimpleName());
    }

    // Ensure that all the join measures come from the base store of the request.
    assert joinMeasures.stream()
        .map(IJoinMeasure::getStore)
        .distinct()
        .allMatch(store -> store.equals(prefetchForJoinMeasures.baseStore))
        : joinMeasures;

    // Return a new map containing the join measure into the registered request
    requestMap = new HashMap<>(requestMap);
    // The join measures are put into the request named "main", on a copy of the returned map, so
    // the procedure's own map is left unchanged. If there is no "main" request, planning fails
    // just above.
    requestMap.put("main",
        prefetchForJoinMeasures
            .toBuilder()
            .addMeasures(joinMeasures)
            .build());
    return requestMap;
  }

  /**
   * Optimizes to use cached computations when correct.
   */
  protected void useCache() {
    final IAggregatesCache<ICachedAggregates> cache = aggregatesCache;
    if (cache == null) {
      return;
    }
    // The cache planner runs under the read lock, after checking the cache is not discarded, for
    // the same reason as in getCachedAggregates.
    cache.acquireReadLock();
    try {
      if (cache.isDiscarded()) {
        return;
      }
      new PlanningGraphCachePlanner(this, cache)
          .optimizeWithCache();
    } finally {
      cache.releaseReadLock();
    }
  }


  /**
   * Merges basic nodes which can be merged and replace the retrievals by the existing aggregation
   * node.
   */
  protected void mergePrimitiveRetrievals() {
    new PlanningGraphPrimitiveMerger(this).mergePrimitives();
  }

  protected void mergeNodesIfNeeded(PrimitiveNode basicNode, PrimitiveAggregationNode aggregationNode) {
    // The primitive node's measures are added both to the aggregation node and to its retrieval
    // node, so the merged retrieval still fetches them.
    aggregationNode.measures.addAll(basicNode.measures);
    aggregationNode.getRetrievalNode().measures.addAll(basicNode.measures);
    // The parent list is copied because addDependency and removeDependency change
    // basicNode.parents during the loop.
    List<ADependencyNode> parents = new ArrayList<>(basicNode.parents);
    for (ADependencyNode parent : parents) {
      // The aggregation node itself is skipped so it never becomes its own dependency.
      if (parent != aggregationNode) {
        parent.addDependency(aggregationNode);
        parent.removeDependency(basicNode);
      }
    }
    if (!basicNode.belongsToGraph()) {
      basicNode.recursivelyRemoveFromGraph(this);
    }
  }

  /**
   * Modifies the planned graph so that it shares ranges when appropriate.
   *
   */
  protected void applyRangeSharing() {
    // Range sharing is planned only when the retriever's limit is positive. Zero or a negative
    // limit disables it.
    if (retriever.getRangeSharingLimit() > 0) {
      new PlanningGraphRangeSharingPlanner(retriever).planRangeSharing();
    }
  }

  /**
   * Returns {@code false} if explicitly prevented from using range sharing on the given node.
   *
   * @param node The node 'sharing' the ranges.
   * @return Whether node is authorized to use vector from ranges instead of directly retrieving
   *         them.
   */
  protected boolean canUseRangeSharing(PrimitiveNode node) {
    return true;
  }

  /**
   * Returns {@code false} if explicitly prevented from using range sharing on the given node.
   *
   * @param node The node 'sharing' the ranges.
   * @return Whether node is authorized to use vector from ranges instead of directly retrieving
   *         them.
   */
  protected boolean canUseRangeSharing(PpNode node) {
    return true;
  }

  /**
   * Returns {@code false} if the given node cannot provide ranges to other nodes.
   *
   * @param node The node providing the ranges.
   * @return Whether other nodes can share the ranges of this node.
   */
  protected boolean canBeRangeSharedFrom(PrimitiveNode node) {
    // A node whose analysis coordinates are expressed below the top level is never used as a range
    // provider.
    return (node.analysisCoords != LocationUtil.HasAnalysisLevelCoordinatesResult.DEEP);
  }


  // CHECKSTYLE:OFF
  /**
   * If the nodes corresponding to the {@code coveringLocations} already exist, converts a
   * {@link PpNode} into a {@link SharingPpNode}.
   *
   * @param ppNode The node for which to try and add range sharing from {@code coveringLocations}.
   * @param coveringLocations The ranges to use to share the vector.
   * @return The shared node if any applicable.
   */
  protected SharingPpNode convertToRangeSharing(PpNode ppNode, Collection<? extends IScopeLocation> coveringLocations) {
    SharingPpNode sharingPpNode = new SharingPpNode(ppNode);
    boolean converted = convertToRangeSharing(ppNode, sharingPpNode, coveringLocations,
        loc -> getPostProcessorNode(loc,ppNode.filter,ppNode.measure,ppNode.measuresProvider));
    // This returns null when no covering location has a matching pp node, and the original node is
    // then left untouched.
    return converted ? sharingPpNode : null;
  }
  // CHECKSTYLE:ON

  /**
   * If the nodes corresponding to the retrievals in the {@code coveringLocations} already exist,
   * converts a {@link PrimitiveNode} into a {@link SharingPrimitiveNode}.
   *
   * @param node The node for which to try and add range sharing from {@code coveringLocations}.
   * @param coveringLocations The ranges to use to share the vector.
   * @return The shared node if any applicable.
   */
  protected SharingPrimitiveNode convertToRangeSharing(PrimitiveNode node,
      Collection<? extends IScopeLocation> coveringLocations) {
    Collection<ILevelInfo> partLevels =
        LocationUtil.computeRangeLevels(node.location, retriever.getActivePivot().getHierarchies(),
            ArrayList::new);
    SharingPrimitiveNode sharingNode = new SharingPrimitiveNode(node, partLevels);
    boolean converted = convertToRangeSharing(node, sharingNode, coveringLocations, loc -> {
      // A primitive node can provide ranges only if it already holds every measure of the node
      // being converted and canBeRangeSharedFrom accepts it.
      PrimitiveNode n = getPrimitiveNode(loc, node.filter , node.measures);
      return (n != null && canBeRangeSharedFrom(n)) ? n : null;
    });
    return converted ? sharingNode : null;
  }

  /**
   * Converts a standard node into a range-sharing one.
   * <p>
   * The conversion is performed as soon as one of the covering locations has a node.
   *
   * @param node The node to replace.
   * @param sharingNode The node performing the replacement.
   * @param coveringLocations The locations providing computed ranges.
   * @param nodeProvider Method returning the node to use as provider for a given location.
   * @return Whether the conversion was performed or not.
   */
  protected <NodeT extends ARetrievalNode> boolean convertToRangeSharing(NodeT node,
      final NodeT sharingNode,
      final Collection<? extends IScopeLocation> coveringLocations,
      final Function<IScopeLocation, NodeT> nodeProvider) {
    // Conversion happens as soon as at least one covering location has a node. Only the locations
    // that do have a node become dependencies of the sharing node.
    boolean isCovered = false;
    for (IScopeLocation coveringLoc : coveringLocations) {
      NodeT coveringNode = nodeProvider.apply(coveringLoc);
      if (coveringNode != null) {
        isCovered = true;
        sharingNode.addDependency(coveringNode);
      }
    }
    if (!isCovered) {
      return false;
    }

    assert !sharingNode.children.isEmpty();

    // The index is updated first so lookups find the sharing node. The parents are then rewired
    // and the original node is removed from the graph.
    updateNode(node, sharingNode);
    replaceParentsAndChildren(node, sharingNode);

    return true;
  }

  /**
   * Converts a standard {@link PpNode planning node} containing a cached value.
   *
   * @param node The node being optimized.
   * @param cacheEntry The cache entry with which to optimize the node.
   * @return The cached planning node.
   */
  protected CachedPpNode convertToCache(PpNode node, ICachedAggregates cacheEntry) {
    final CachedPpNode cachedNode =
        new CachedPpNode(node.location, node.measure, node.postProcessor, node.measuresProvider,node.filter,
            cacheEntry);
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Converts a standard {@link PrimitiveAggregationNode planning node} containing a cached value.
   *
   * @param node The node being optimized.
   * @param entries The cache entries with which to optimize the node.
   * @return The cached planning node.
   */
  protected CachedPrimitiveAggregationNode convertToCache(PrimitiveAggregationNode node,
      Map<IMeasureMember, ICachedAggregates> entries) {
    CachedPrimitiveAggregationNode cachedNode = new CachedPrimitiveAggregationNode(node, entries);
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Converts a standard {@link PrimitiveNode planning node} containing a cached value.
   *
   * @param node The node being optimized.
   * @param entries The cache entries with which to optimize the node.
   * @return The cached planning node.
   */
  protected CachedPrimitiveNode convertToCache(PrimitiveNode node,
      Map<IMeasureMember, ICachedAggregates> entries) {
    CachedPrimitiveNode cachedNode = new CachedPrimitiveNode(node, entries);
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Replaces the {@link ADependencyNode#parents} of the {@code originalNode} by the
   * {@code replacingNode}.
   *
   * <p>
   * The {@code originalNode} is removed from the graph.
   *
   * @param originalNode The node to be replaced by {@code replacingNode}
   * @param replacingNode The node which takes over the parents from {@code originalNode}.
   */
  protected void replaceParentsAndChildren(ADependencyNode originalNode,
      ADependencyNode replacingNode) {
    // The original node should be removed from the parents' dependencies
    // and replaced by the replacing node
    // Modifying the parents during the iteration
    Collection<ADependencyNode> initialParents =
        new ArrayList<>(originalNode.parents);
    // The parents are copied because rewiring changes originalNode.parents while the loop runs.
    for (ADependencyNode parent : initialParents) {
      parent.addDependency(replacingNode);
      parent.removeDependency(originalNode);
    }

    // Remove the original node from the graph
    originalNode.recursivelyRemoveFromGraph(this);
  }

  /**
   * Returns the node matching the target key if it exists.
   *
   * @param key The key to search in the graph.
   * @param nodeClass The expected class for the node.
   * @return The planning node or null if no corresponding node exists.
   * @throws IllegalStateException If the existing node class is not compatible with the requested
   *         one.
   */
  protected <NodeT> NodeT getNode(IDependencyKey key, Class<? extends NodeT> nodeClass)
      throws IllegalStateException {
    Map<IDependencyKey, ADependencyNode> first;
    Map<IDependencyKey, ADependencyNode> second;
    // The smaller map is queried first to keep the lookup cheap. The type check below applies to
    // whichever node is found.
    if (leafNodes.size() < intermediateNodes.size()) {
      first = leafNodes;
      second = intermediateNodes;
    } else {
      first = intermediateNodes;
      second = leafNodes;
    }
    // Query the smaller map first.
    ADependencyNode node;
    if ((node = first.get(key)) == null) {
      node = second.get(key);
    }

    // A node of an unexpected class under the key is a planning error, not a miss, so it throws
    // rather than returning null.
    if (node != null && !nodeClass.isInstance(node)) {
      throw new IllegalStateException(
          "Incompatible node type stored with the key: " + key + ", node: " + node);
    }

    return (NodeT) node;
  }

  /**
   * Returns the node matching the target key if it exists.
   *
   * @param key The key to search in the graph.
   * @param container The container from which to retrieve the node.
   * @param nodeClass The expected class for the node.
   *
   * @return The planning node or null if no corresponding node exists.
   * @throws IllegalStateException If the existing node class is not compatible with the requested
   *         one.
   */
  protected <NodeT> NodeT getNode(IDependencyKey key,
      Map<? extends IDependencyKey, ? extends ADependencyNode> container,
      Class<? extends NodeT> nodeClass) throws IllegalStateException {
    ADependencyNode node = container.get(key);
    if (node != null && !nodeClass.isInstance(node)) {
      throw new IllegalStateException(
          "Incompatible node type stored with the key: " + node);
    }
    return (NodeT) node;
  }

  protected EmptyNode getEmptyNode(final IScopeLocation scope,final ICubeFilter filter) throws IllegalStateException{
    return getNode(new EmptyDependencyKey(scope,filter), leafNodes, EmptyNode.class);
  }

  /**
   * Returns the node for a {@link PpNode} matching a given shifted location and measure.
   *
   * @param location The location of the pp measure.
   * @param filter The filter of the retrieval.
   * @param measure The measure associated to the location.
   * @param measuresProvider The measure provider where the measure is registered.
   * @return The matching {@link PpNode} instance or null if no matching node exists.
   */
  protected PpNode getPostProcessorNode(IScopeLocation location, ICubeFilter filter, IPostProcessedMeasure measure,
      IMeasuresProvider measuresProvider)
      throws IllegalArgumentException {
    PpDependencyKey key = new PpDependencyKey(location,filter, measure,measuresProvider);
    return getNode(key, PpNode.class);
  }

  /**
   * Returns the {@link PrimitiveNode} matching a given location, filter and collection of measures
   *
   * @param location The location to test.
   * @param filter The filter to test.
   * @param measures The measures required for the primitive node.
   * @return The matching {@link PrimitiveNode} instance or null if no matching node exists or if
   *         the existing node does not contain all the required measures.
   */
  protected PrimitiveNode getPrimitiveNode(IScopeLocation location, ICubeFilter filter, Collection<? extends IMeasureMember> measures) {
    final DependencyKey key = new PrimitiveDependencyKey(location,filter);
    PrimitiveNode node = getNode(key, PrimitiveNode.class);
    // A node that lacks some of the requested measures counts as absent.
    return (node != null && node.measures.containsAll(measures)) ? node : null;
  }

  /**
   * Updates an existing node key and its content with a new node, using the maps holding each of
   * the nodes.
   *
   * @param existingNode The existing node to update.
   * @param newNode The replacing object.
   * @see #updateNode(ADependencyNode, ADependencyNode, Map, Map)
   */
  protected void updateNode(ADependencyNode existingNode, ADependencyNode newNode) {
    updateNode(
        existingNode,
        newNode,
        existingNode.getHoldingMap(this),
        newNode.getHoldingMap(this));
  }

  /**
   * Updates an existing node key and its content with a new node.
   * <p>
   * This will update the graph indexes so it can find the new node with its key.
   *
   * @param existingNode The existing node to update.
   * @param newNode The replacing object.
   * @param sourceMap The current map containing the existing node.
   * @param targetMap The map in which the new node must be stored.
   */
  protected void updateNode(ADependencyNode existingNode,
      ADependencyNode newNode,
      Map<IDependencyKey, ADependencyNode> sourceMap,
      Map<IDependencyKey, ADependencyNode> targetMap) {
    // When both nodes live in the same map, the new node is put under its own key. Whatever that
    // key held before must be the existing node, which means the new key must equal the old one.
    if (sourceMap == targetMap) {
      final IDependencyKey key = newNode.getKey();
      ADependencyNode storedNode = sourceMap.put(key, newNode);
      if (storedNode != existingNode) {
        throw new IllegalStateException("Replaced node is not the expected one. Expecting "
            + existingNode
            + " but found "
            + storedNode
            + " at key "
            + key);
      }
    } else {
      // Across maps, the existing node is removed under its old key and the new node is inserted
      // under its own key. Both steps check what they find and throw if the maps are out of step.
      IDependencyKey previousKey = existingNode.getKey();
      ADependencyNode removedNode = sourceMap.remove(previousKey);
      if (removedNode != existingNode) {
        throw new IllegalStateException("Cannot remove the existing node from its map. Found "
            + removedNode
            + " instead of "
            + existingNode
            + " for key "
            + previousKey);
      }

      IDependencyKey newKey = newNode.getKey();
      ADependencyNode storedNode = targetMap.put(newKey, newNode);
      if (storedNode != null) {
        throw new IllegalStateException("Bad insertion of new node "
            + newNode
            + ", as the key "
            + newKey
            + " was already used to store "
            + storedNode);
      }
    }
  }

  /**
   * Selects the providers and partitioning for each node.
   */
  protected void selectProvidersAndPartitioning() {
    new PlanningGraphPartitioningPicker(this).perform();
  }

  protected void checkForCycles() throws IllegalStateException {
    // An empty list means no cycle was found.
    final List<IDependencyKey> cycle = new CycleDetectingGraphVisitor().visit(this);
    if (!cycle.isEmpty()) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("a circular dependency was found in the planning graph: " + cycle);
      }
      throw new IllegalStateException(
          "a circular dependency was found in the planning graph: " + cycle);
    }
  }

  /**
   * Visits the graph starting from its roots, with a single context shared by the whole visit.
   *
   * @param visitor The graph visitor to use to perform the visit.
   * @param ctxArgs The arguments to pass to the factory method creating the visitor context.
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>> void visitFromRoots(
      final IPlanningGraphVisitor<C> visitor,
      final Object... ctxArgs) {
    Collection<? extends ADependencyNode> nodes = getRoots();
    // Visitors that may change the graph iterate over a copy of the roots, so changes do not
    // disturb the loop.
    if (visitor.canModifyGraph()) {
      // If we can modify, let's make a defensive copy.
      nodes = new ArrayList<>(nodes);
    }
    // One context is shared by the visits from all roots.
    C ctx = visitor.createContext(ctxArgs);
    for (ADependencyNode node : nodes) {
      visitor.visitDepthFirst(ctx,node);
    }
  }

  /**
   * Visits the graph starting from the given nodes, with one context per node. Each node is
   * appended to the arguments used to create its context.
   *
   * @param rootNodes The nodes from which to start the visit.
   * @param visitor The graph visitor to use to perform the visit.
   * @param ctxArgs The arguments to pass to the factory method creating the visitor contexts.
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>> void visitFromRoots(
      final Collection<? extends ADependencyNode> rootNodes,
      final IPlanningGraphVisitor<C> visitor,
      final Object... ctxArgs) {
    for (ADependencyNode node : rootNodes) {
      // The visited node is appended as the last context argument. For example, arguments [a, b]
      // give [a, b, node] for that node's context.
      Object[] newCtxArgs = Arrays.copyOf(ctxArgs, ctxArgs.length + 1);
      newCtxArgs[ctxArgs.length] = node;
      C ctx = visitor.createContext(newCtxArgs);
      visitor.visitDepthFirst(ctx, node);
    }
  }

  /**
   * Visits the graph starting from its leaf nodes that have no children.
   * <p>
   * A single {@link IGraphVisitor.IVisitorContext context} is created and shared throughout the
   * whole visit.
   *
   * @param visitor The graph visitor to use to perform the visit.
   * @param ctxArgs The arguments to pass to the
   *        {@link IGraphVisitor#createContext(Object...) factory method} creating the
   *        {@link IGraphVisitor.IVisitorContext visitor context}.
   *
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>> void visitFromLeaves(
      final IPlanningGraphVisitor<C> visitor,
      final Object... ctxArgs) {
    Collection<? extends ADependencyNode> nodes = leafNodes.values();
    // The leaf collection is a live view of the map, so it is copied when the visitor may add or
    // remove nodes.
    if (visitor.canModifyGraph()) {
      // If we can modify, let's make a defensive copy.
      nodes = new ArrayList<>(nodes);
    }
    C ctx = visitor.createContext(ctxArgs);
    for (ADependencyNode node : nodes) {
      // Only leaves without children start a visit. Other leaf-map entries are reached, if at all,
      // through the nodes they depend on.
      if (node.children.isEmpty()) {
        visitor.visitDepthFirst(ctx,node);
      }
    }
  }

  public void printGraph() {
    new PlanningGraphPrinter(this).print();
  }

  /**
   * @param read
   * @param filter
   * @param partitioning
   * @param measure
   * @return true if the current retrieval (represented by the given parameter) is one of the top
   *         nodes of the planning graph.
   */
  public boolean isInTopNodes(IScopeLocation read, ICubeFilter filter, IPartitioningSnapshot partitioning, IMeasureMember measure) {
    final Collection<PlanningGraphUtils.AggregatesRetrievalKey> topNodes =
        PlanningGraphUtils.getTopNodesAsRetrievalKeys(retriever);
    // A retrieval is a top node only if measure name, filter, location and partitioning all match
    // one key.
    return topNodes.stream()
        .anyMatch(key -> key.getMeasureName().equals(measure.getName())
            && key.getCubeFilter().equals(filter)
            && key.getLocation().equals(read)
            && key.getPartitioning().equals(partitioning));
  }

  /**
   * Key specific to a Emptynode. If an existing node has already this key, no need to create a
   * new
   * one but to reference measure to the existing one.
   */
  static class EmptyDependencyKey extends DependencyKey{
    /**
     * Like the other subclasses, this key differs from a PrimitiveDependencyKey with the same
     * location and filter only by its class. An EmptyNode and a PrimitiveNode for one scope can
     * therefore both sit in leafNodes.
     */
    public EmptyDependencyKey(IScopeLocation scopeLocation,
        ICubeFilter filter) {
      super(scopeLocation,filter);
    }
  }

  /**
   * Mark interface for dependency keys
   */
  interface IDependencyKey{}

  /**
   * Inner class that represents the key of a planning node.
   */
  static class DependencyKey implements IDependencyKey{

    public final ILocation location;
    public final ICubeFilter filter;

    /**
     * @param scopeLocation The location.
     * @param filter The filter.
     */
    public DependencyKey(IScopeLocation scopeLocation, ICubeFilter filter) {
      this(scopeLocation.getCleansedLocation(),filter);
    }

    /**
     * CTOR
     * @param location
     * @param filter
     */
    public DependencyKey(final ILocation location, final ICubeFilter filter) {
      super();
      // Neither location nor filter may be null. Construction fails at once otherwise.
      this.location = Objects.requireNonNull(location, "No location");
      this.filter = Objects.requireNonNull(filter,"No filter");
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + location.hashCode();
      result = prime * result + ((filter == null) ? 0 : filter.hashCode());
      return result;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      final DependencyKey other = (DependencyKey) obj;

      // Locations are compared by reference, not with equals, while hashCode uses
      // location.hashCode(). Two keys match only when they hold the very same ILocation instance.
      // Keys must therefore be built from the cleansed locations held by the scope locations read
      // from scopeLocations, or an existing node will not be found.
      if (location != other.location)
        return false;
      if (filter == null) {
        if (other.filter != null)
          return false;
      } else if (!filter.equals(other.filter))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append(getClass().getSimpleName())
          .append("[")
          .append("location=")
          .append(this.location)
          .append(", filter=")
          .append(this.filter)
          .append("]")
          .toString();
    }

  }

  /**
   * Inner class that represents the key of a primitive planning node.
   */
  public static class PrimitiveDependencyKey extends DependencyKey{

    /**
     * @param scopeLocation The location.
     * @param filter The filter.
     */
    public PrimitiveDependencyKey(IScopeLocation scopeLocation, ICubeFilter filter) {
      super(scopeLocation,filter);
    }

    public PrimitiveDependencyKey(final ILocation location, final ICubeFilter filter) {
      super(location,filter);
    }

  }
  /**
   * equals in DependencyKey compares exact classes, so this key never equals a
   * PrimitiveDependencyKey with the same location and filter. This is what lets a primitive node
   * in leafNodes and an aggregation node in intermediateNodes exist side by side for one scope and
   * filter.
   */
  public static class PrimitiveAggregationDependencyKey extends PrimitiveDependencyKey{

    /**
     * This gives the aggregation-node key for the same location and filter as a primitive key. The
     * two keys are never equal to each other.
     */
    public static PrimitiveAggregationDependencyKey createFrom(PrimitiveDependencyKey key){
      return new PrimitiveAggregationDependencyKey(key.location,key.filter);
    }

    /**
     * @param scopeLocation The location.
     * @param filter The filter.
     */
    public PrimitiveAggregationDependencyKey(IScopeLocation scopeLocation, ICubeFilter filter) {
      super(scopeLocation,filter);
    }

    public PrimitiveAggregationDependencyKey(final ILocation location, final ICubeFilter filter) {
      super(location,filter);
    }

  }
  /**
   * Inner class that represents the key of a {@link PpNode}.
   */
  public static class PpDependencyKey extends DependencyKey {

    protected final IPostProcessedMeasure measure;

    protected final IMeasuresProvider measuresProvider;

    /**
     * @param scopeLocation The location.
     * @param filter The filter.
     * @param measure The measure
     * @param measuresProvider The {@link IMeasuresProvider} providing the
     *        {@link IPostProcessedMeasure measure} and the {@link IPostProcessor post-processor}.
     */
    public PpDependencyKey(IScopeLocation scopeLocation,ICubeFilter filter, IPostProcessedMeasure measure,
        IMeasuresProvider measuresProvider) {
      super(scopeLocation,filter);
      this.measure = measure;
      this.measuresProvider = measuresProvider;
    }

    /**
     * @return the {@link IPostProcessedMeasure measure}.
     */
    public IPostProcessedMeasure getMeasure() {
      return measure;
    }

    public IMeasuresProvider getMeasuresProvider() {
      return measuresProvider;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((measure == null) ? 0 : measure.hashCode());
      result = prime * result + ((measuresProvider == null) ? 0 : measuresProvider.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // The parent check already covers class, location and filter. The measure and measures
      // provider must then also match.
      if (!super.equals(obj))
        return false;
      if (getClass() != obj.getClass())
        return false;
      PpDependencyKey other = (PpDependencyKey) obj;
      if (measure == null) {
        if (other.measure != null)
          return false;
      } else if (!measure.equals(other.measure))
        return false;
      if (measuresProvider == null) {
        if (other.measuresProvider != null)
          return false;
      } else if (!measuresProvider.equals(other.measuresProvider))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append(getClass().getSimpleName())
          .append("[")
          .append("measure=")
          .append(this.measure)
          .append(", location=")
          .append(this.location)
          .append(", filter=")
          .append(this.filter)
          .append(", measuresProvider=")
          .append(this.measuresProvider)
          .append("]")
          .toString();
    }
  }

  /**
   * key identifying the node computing an external Datastore request
   */
  static class ExternalDependencyKey implements IDependencyKey{
    public final String store;
    public final Set<FieldPath> fields;
    public final ICondition condition;

    /**
     * The fields are compared as a set, so their order does not matter. The condition may be null,
     * and two null conditions match.
     */
    public ExternalDependencyKey(String store, Set<FieldPath> fields, ICondition condition) {
      this.store = store;
      this.fields = fields;
      this.condition = condition;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ExternalDependencyKey that = (ExternalDependencyKey) o;

      if (!store.equals(that.store)) return false;
      if (!fields.equals(that.fields)) return false;
      if (!Objects.equals(this.condition,that.condition)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = store.hashCode();
      result = 31 * result + fields.hashCode();
      result = 31 * result + (Objects.hashCode(condition));
      return result;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName()+
          "{" +
          "store='" +
          store +
          '\'' +
          ", fields=" +
          fields +
          ", condition=" +
          condition +
          '}';
    }
  }

  /**
   * This class has no equals or hashCode, so keys match by identity only. Lookups work only
   * through the shared EmptyExternalNode.KEY_INSTANCE, which gives at most one empty external node
   * per graph.
   */
  static class EmptyExternalDependencyKey implements IDependencyKey{

  }



}
