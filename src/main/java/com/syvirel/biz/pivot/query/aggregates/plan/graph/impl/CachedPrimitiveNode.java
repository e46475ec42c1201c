/*
 * Cached variant of a primitive node, built from the PrimitiveNode it replaces plus a map from
 * each measure to its cached aggregates; its only own behaviour is sending visitors to their
 * cached-primitive callback.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.Map;

public class CachedPrimitiveNode extends ACachedPrimitiveNode {

  public CachedPrimitiveNode(
      final PrimitiveNode originalNode,
      final Map<IMeasureMember, ICachedAggregates> cachedMeasures) {
    super(originalNode, cachedMeasures);
  }

  @Override
  public void acceptVisitor(
      IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
      IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
    visitor.visitCachedPrimitiveNode(this, ctx);
  }
}
