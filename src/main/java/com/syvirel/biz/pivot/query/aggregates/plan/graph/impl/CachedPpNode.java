/*
 * Stands in for a post-processed measure whose aggregates were already found in a cache, and holds
 * that result next to the usual post-processor node data. It asks the planner for no underlying
 * measures and reports no partitioning. It is stored among the graph's leaf nodes and sends
 * visitors to their cached post-processor callback.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

@Getter
public class CachedPpNode extends PpNode {
  /** The result retrieved from the cache. */
  protected final ICachedAggregates cachedResult;

  /**
   * Throws a NullPointerException if no cached result is given. The other arguments go to PpNode,
   * which takes them in location, filter, measure, processor, provider order.
   */
  public CachedPpNode(
      final IScopeLocation aLocation,
      final IPostProcessedMeasure ppMeasure,
      final IPostProcessor processor,
      final IMeasuresProvider aProvider,
      final ICubeFilter aFilter,
      final ICachedAggregates aCachedResult) {
    super(aLocation, aFilter, ppMeasure, processor, aProvider);
    this.cachedResult = Objects.requireNonNull(aCachedResult, "The cached result cannot be null");
  }

  @Override
  public Collection<? extends IMeasureMember> getRequestedMeasures(
      final ILocation refLocation, final ICubeFilter filter, final PlanningGraph planningGraph) {
    // We do not need to go through the children as the result may come directly from the cache
    // and we might not need the children values.
    return Collections.emptyList();
  }

  @Override
  public IPartitioningSnapshot getPartitioning() {
    // A fixed NONE snapshot is returned, whatever the location or filter.
    return PartitioningSnapshot.NONE;
  }

  /**
   * Registers the node in the root graph's leafNodes map, which matches the empty children set
   * checked below; that check runs only when assertions are enabled.
   */
  @Override
  protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(
      final PlanningGraph planningGraphRoot) {
    // This node should not have child.
    assert children.isEmpty();
    return planningGraphRoot.leafNodes;
  }

  @Override
  public void acceptVisitor(
      IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
      IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
    // Double dispatch: the visitor's cached post-processor hook receives this node.
    visitor.visitCachedPpNode(this, ctx);
  }
}
