package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.PostProcessedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.ADependencyNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.CachedPpNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.CachedPrimitiveAggregationNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.CachedPrimitiveNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.EmptyExternalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.EmptyNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.ExternalNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.IPlanningGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PartitioningAwarePpNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PlanningGraph;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PpNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.RootNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.SharingPpNode;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.SharingPrimitiveNode;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Plans the execution of a {@link PlanningGraph} by contributing retrievals to the
 * {@link ExecutionPlan}s created by the {@link ActivePivotAggregatesRetriever}.
 *
 */
public class PlanningGraphExecutionPlanner
    implements IPlanningGraphVisitor<PlanningGraphExecutionPlanner.Context> {

  /** Unique id of this visitor class */
  private static final int VISITOR_ID = idGenerator.getAsInt();

  /**
   * The id is read once when the class loads, so every instance of this visitor reports the same
   * id.
   */
  @Override
  public int getClassId() {
    return VISITOR_ID;
  }

  /** The retriever which creates the {@link ExecutionPlan}s to use */
  protected final ActivePivotAggregatesRetriever retriever;

  public PlanningGraphExecutionPlanner(final ActivePivotAggregatesRetriever retriever) {
    this.retriever = retriever;
  }

  /**
   * Plan the execution of a query.
   *
   * @param graph The graph of the query.
   * @param parents The initial parents of the retrieval requests. Sometimes, the root node has a
   *        parent.
   */
  public void planExecution(
      final PlanningGraph graph,
      final CancellableCountedCompleter<?>[] parents) {
    // The parents and the trailing null are the default arguments handed to createContext. With no
    // execution plan in the context yet, a plan created here falls back to
    // PartitioningSnapshot.NONE.
    graph.visitFromRoots(graph.getRoots(), this, parents, null);
  }

  /**
   * Get the {@link ExecutionPlan} to use for a primitive retrieval. Partitioning has
   * to be the same as it is nested inside the parent. Similarly, we use the default measure
   * provider which provides the leaves.
   *
   * @param parentPlan The parent plan. It is used to retrieve the partitioning that has to be used
   *        for creating the new execution plan. Can be null. In this case, we use
   *        {@link PartitioningSnapshot#NONE}.
   * @param filter The filter inside which we create the new plan.
   * @return The {@link ExecutionPlan} to use.
   */
  protected ExecutionPlan getPlanForPrimitiveRetrieval(
      final ExecutionPlan parentPlan,
      final ICubeFilter filter) {
    // Primitive retrievals always use the underlying provider of the retriever's default measures
    // provider, whatever provider the node carries. Only the partitioning comes from the parent
    // plan.
    return getOrCreateExecutionPlan(parentPlan, filter, retriever.getDefaultMeasuresProvider().getUnderlying());
  }

  /**
   * Get an {@link ExecutionPlan}, inheriting the partitioning of the parent plan if there is one.
   * 
   * @param parentPlan The parent plan. It is used to retrieve the partitioning that has to be used
   *        for creating the new execution plan. Can be null. In this case, we use
   *        {@link PartitioningSnapshot#NONE}.
   * @param filter The filter inside which we create the new plan.
   * @param measuresProvider The measure provider to use.
   * @return The {@link ExecutionPlan} to use.
   */
  protected ExecutionPlan getOrCreateExecutionPlan(
      ExecutionPlan parentPlan,
      ICubeFilter filter,
      IMeasuresProvider measuresProvider) {
    // A parent plan fixes the partitioning, so nested plans stay consistent with it. Without one,
    // the four-argument overload is used with PartitioningSnapshot.NONE.
    if (parentPlan != null) {
      return retriever.getOrCreateExecutionPlan(parentPlan.getPartitioning(), filter, measuresProvider);
    } else {
      return retriever.getOrCreateExecutionPlan(PartitioningSnapshot.NONE, filter, measuresProvider, true);
    }
  }

  @Override
  public void visitRoot(final RootNode node, final Context ctx) {
    // The root contributes no retrieval. Its children are visited with the context unchanged, so
    // they receive the initial parents and plan.
    ctx.visitNext(node.getChildren());
  }

  @Override
  public void visitPrimitiveNode(final PrimitiveNode node, final Context ctx) {
    ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
    // The dependencies are computed against the last visited node in the context. That node is
    // also what makes the count filter below meaningful.
    Collection<? extends IMeasureMember> filteredDependencies = filterPrimitiveDependencies(ctx, node);
    plan.contributePrimitiveRetrieval(
        ctx.getRetrievals(),
        node.getLocation(),
        node.getMeasures(),
        node.getSelectedProvider(),
        node.getPartitioning(),
        retriever.getPlanningGraph().isTopNode(node),
        filteredDependencies);
    // A primitive retrieval is a leaf of the planning graph. Nothing is planned beneath it.
    assert node.getChildren().isEmpty();
  }

  /**
   * Relevant {@link IMeasureMember} dependencies of the specified node.
   *
   * @param ctx The planning context
   * @param node The node
   * @return The relevant dependencies
   */
  protected Collection<? extends IMeasureMember> filterPrimitiveDependencies(Context ctx, PrimitiveNode node) {

    Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());

    // Join measures and post-processed measures are dropped, so only primitive measures are passed
    // to the retrieval.
    return dependencies.stream()
        .filter(m -> !(m instanceof IJoinMeasure) && !(m instanceof PostProcessedMeasure))
        .filter(m -> !MeasuresUtil.isCountMeasure(m.getName()) || node.getMeasures().contains(m)) // dependent count filtered out
        .collect(Collectors.toList());
  }

  @Override
  public void visitAggregationPrimitiveNode(final PrimitiveAggregationNode node, final Context ctx) {
    final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
    final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
    final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult =  plan.contributePrimitiveAggregationRetrieval(
        ctx.getRetrievals(),
        node.getLocation(),
        node.getPrefetchLocation(),
        node.getMeasures(),
        node.getAggregationProcedures(),
        node.getExternalRequests(),
        node.getPartitioning(),
        dependencies,
        retriever.getPlanningGraph().isTopNode(node));

    // A null result, or one without retrievals, stops the descent, and the children are not
    // planned under this node. When there is a result, the children get the new retrievals as
    // parents, the resulting plan, and this node as the node their dependencies are computed
    // against.
    if (planningResult != null && planningResult.execRetrievals != null) {
      final Set<ADependencyNode> children = node.getChildren();
      // An aggregation node is expected to always have children that consume its result.
      assert !children.isEmpty();
      final CancellableCountedCompleter<?>[] retrievals = ActivePivotAggregatesRetriever.toCompletersArray(planningResult.execRetrievals);
      ctx.visitNext(children, retrievals, planningResult.execPlan, node);
    }
  }

  @Override
  public void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node, final Context ctx) {
    final Collection<? extends IMeasureMember> measures = node.getMeasures();
    assert !measures.isEmpty();

    final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());

    final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
    final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult = plan.contributeRangeSharingPrimitiveRetrieval(
        ctx.getRetrievals(),
        node.getLocation(),
        node.getMeasures(),
        node.getPartitioning(),
        retriever.getPlanningGraph().isTopNode(node),
        dependencies);

    if (planningResult != null && planningResult.execRetrievals != null) {
      final Set<ADependencyNode> children = node.getChildren();
      // Unlike an aggregation node, a range-sharing node may have no children. In that case
      // nothing more is visited.
      if (!children.isEmpty()) {
        final CancellableCountedCompleter<?>[] retrievals = ActivePivotAggregatesRetriever.toCompletersArray(planningResult.execRetrievals);
        ctx.visitNext(children, retrievals, planningResult.execPlan, node);
      }
    }
  }

  @Override
  public void visitCachedPrimitiveNode(final CachedPrimitiveNode node, final Context ctx) {
    final Collection<? extends IMeasureMember> measures = node.getMeasures();
    assert !measures.isEmpty();

    final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());

    Collection<? extends IMeasureMember> validPrimitiveDependencies = filterPrimitiveDependencies(ctx, node);
    plan.contributeCachedPrimitiveRetrieval(
        ctx.getRetrievals(),
        node.getLocation(),
        node.getMeasures(),
        node.getCachedAggregates(),
        validPrimitiveDependencies);

    // Cached aggregates are served as they are, so this node must not have children.
    assert node.getChildren().isEmpty();
  }

  @Override
  public void visitCachedPrimitiveAggregationNode(final CachedPrimitiveAggregationNode node, final Context ctx) {
    final Collection<? extends IMeasureMember> measures = node.getMeasures();
    assert !measures.isEmpty();

    final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());

    final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
    plan.contributeCachedPrimitiveAggregationRetrieval(
        ctx.getRetrievals(),
        node.getLocation(),
        node.getMeasures(),
        node.getCachedAggregates(),
        dependencies);

    assert node.getChildren().isEmpty();
  }

  @Override
  public void visitPpNode(final PpNode node, final Context ctx) {
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    final ExecutionPlan parentPlan = ctx.getExecutionPlan();
    final IPostProcessedMeasure measure = node.getMeasure();

    // Post-processed retrievals use the node's own measures provider, not the default one that
    // primitive retrievals use.
    final ExecutionPlan plan = getOrCreateExecutionPlan(parentPlan, node.getFilter(), node.getMeasuresProvider());
    final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
    final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> planningResult = plan.contributePostProcessedRetrieval(
        parents,
        node.getLocation(),
        measure,
        node.getPostProcessor(),
        node.getPartitioning(),
        node.getPrefetchers(),
        retriever.getPlanningGraph().isTopNode(node),
        dependencies);

    if (planningResult != null && planningResult.execRetrievals != null) {
      final Set<ADependencyNode> children = node.getChildren();
      if (!children.isEmpty()) {
        final CancellableCountedCompleter<?>[] retrievals = ActivePivotAggregatesRetriever.toCompletersArray(planningResult.execRetrievals);
        ctx.visitNext(children, retrievals, planningResult.execPlan, node);
      }
    }
  }

  @Override
  public void visitRangeSharingPpNode(final SharingPpNode node, final Context ctx) {
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    final ExecutionPlan parentPlan = ctx.getExecutionPlan();
    final IPostProcessedMeasure measure = node.getMeasure();

    final ExecutionPlan plan = getOrCreateExecutionPlan(parentPlan, node.getFilter(), node.getMeasuresProvider());
    // No dependencies are computed or passed for range-sharing post-processed retrievals.
    final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> planningResult = plan.contributeRangeSharingPostProcessedRetrieval(
        parents,
        node.getLocation(),
        measure,
        node.getPostProcessor(),
        node.getPartitioning(),
        retriever.getPlanningGraph().isTopNode(node));

    if (planningResult != null && planningResult.execRetrievals != null) {
      final Set<ADependencyNode> children = node.getChildren();
      if (!children.isEmpty()) {
        final CancellableCountedCompleter<?>[] retrievals = ActivePivotAggregatesRetriever.toCompletersArray(planningResult.execRetrievals);
        ctx.visitNext(children, retrievals, planningResult.execPlan, node);
      }
    }
  }

  @Override
  public void visitCachedPpNode(final CachedPpNode node, final Context ctx) {
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    final ExecutionPlan parentPlan = ctx.getExecutionPlan();
    final IPostProcessedMeasure measure = node.getMeasure();

    final ExecutionPlan plan = getOrCreateExecutionPlan(parentPlan, node.getFilter(), node.getMeasuresProvider());
    // The cached result is contributed directly, and no children are visited.
    plan.contributeCachedPostProcessedRetrieval(parents, node.getLocation(), measure, node.getPostProcessor(), node.getCachedResult());

    assert node.getChildren().isEmpty();
  }

  @Override
  public void visitEmptyNode(final EmptyNode node, final Context ctx) {
    final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
    final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    plan.contributeEmptyRetrieval(parents, node.getLocation(), node.getMeasures(), dependencies);
    assert node.getChildren().isEmpty();
  }

  @Override
  public void visitEmptyJoinNode(final EmptyExternalNode node, final Context ctx) {
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    final ExecutionPlan parentPlan = ctx.getExecutionPlan();
    // The parent plan is dereferenced without a check. External nodes must therefore only be
    // reached with an execution plan in the context, or this throws a NullPointerException.
    retriever.contributeEmptyExternalRetrieval(parents, node, parentPlan.getPartitioning());
    assert node.getChildren().isEmpty();
  }

  @Override
  public void visitExternalNode(final ExternalNode node, final Context ctx) {
    final CancellableCountedCompleter<?>[] parents = ctx.getRetrievals();
    final ExecutionPlan parentPlan = ctx.getExecutionPlan();
    // The parent plan's partitioning and the node's own partitioning are both passed.
    retriever.contributeExternalRetrieval(parents, node.getRequest(), node, parentPlan.getPartitioning(), node.getPartitioning());
    assert node.getChildren().isEmpty();
  }

  @Override
  public Context createContext(final Object... defaultContext) {
    return new Context(this, defaultContext);
  }

  /**
   * Built-in context class to maintain the various data useful while traversing the graph.
   */
  protected static class Context extends IGraphVisitor.AVisitorContextWithArgs<ADependencyNode> {

    public Context(final PlanningGraphExecutionPlanner visitor, final Object[] defaultArgs) {
      // The context has three slots: 0 holds the retrievals that act as parents, 1 holds the
      // execution plan, and 2 holds the last visited node.
      super(visitor, 3, defaultArgs);
    }

    public void visitNext(
        final Collection<? extends ADependencyNode> nodes,
        final CancellableCountedCompleter<?>[] retrievals,
        final ExecutionPlan plan,
        final ADependencyNode lastNode) {
      // All three slots are overwritten before descending. Children therefore read the retrievals,
      // plan and node of the node that scheduled them.
      args[0] = retrievals;
      args[1] = plan;
      args[2] = lastNode;
      visitNext(nodes);
    }

    public CancellableCountedCompleter<?>[] getRetrievals() {
      return (CancellableCountedCompleter<?>[]) args[0];
    }

    public ExecutionPlan getExecutionPlan() {
      return (ExecutionPlan) args[1];
    }

    /**
     * Measures requested by the last visited node at the location and filter of the given node,
     * restricted to the measures of the given node.
     *
     * @param node The node for which the dependencies are required.
     * @param graph The planning graph.
     * @return The computed set of dependencies.
     */
    public Collection<? extends IMeasureMember> getFilteredDependencies(ARetrievalNode node, PlanningGraph graph) {
      // Slot 2 must hold an ADependencyNode, or the cast throws. The result is a Set, so duplicate
      // measures collapse. It is empty when the requested measures share nothing with the node's
      // measures.
      return ((ADependencyNode) args[2])
          .getRequestedMeasures(node.getLocation(), node.getFilter(), graph)
          .stream()
          .filter(node.getMeasures()::contains)
          .collect(Collectors.toSet());
    }
  }

  @Override
  public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, Context ctx) {
    // A partitioning-aware post-processed node is planned exactly like a plain PpNode.
    this.visitPpNode(node, ctx);
  }

}
