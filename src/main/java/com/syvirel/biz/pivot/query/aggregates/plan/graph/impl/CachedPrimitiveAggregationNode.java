/*
 * Cached variant of a primitive aggregation node, built from an existing PrimitiveNode and a map
 * from measures to their cached aggregates; it sends visitors to their cached-aggregation
 * callback.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.Map;

public class CachedPrimitiveAggregationNode extends ACachedPrimitiveNode {

  public CachedPrimitiveAggregationNode(
      final PrimitiveNode originalNode,
      final Map<IMeasureMember, ICachedAggregates> cachedMeasures) {
    super(originalNode, cachedMeasures);
  }

  @Override
  public void acceptVisitor(
      IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
      IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
    visitor.visitCachedPrimitiveAggregationNode(this, ctx);
  }

  /**
   * Builds a fresh aggregation key from location and filter on each call.
   */
  @Override
  public PlanningGraph.PrimitiveDependencyKey getKey() {
    return new PlanningGraph.PrimitiveAggregationDependencyKey(location, filter);
  }
}
