/*
 * Walks the planning graph depth first from its roots and reports the first dependency cycle found
 * as a list of keys. The context keeps the keys on the current root-to-node path, plus a stack of
 * pending nodes tagged with their depth. Each poll trims the path back to the popped node's parent
 * and then adds the node; a failed add means the node is already its own ancestor. Every visit
 * callback goes through one method, which either queues the children or, once the context holds a
 * cycle, saves it and empties the stack.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

/** Detect if the {@link PlanningGraph} contains a cycle. */
public class CycleDetectingGraphVisitor
    implements IPlanningGraphVisitor<CycleDetectingGraphVisitor.PathAwareContext> {
  private static final int CLASS_ID = idGenerator.getAsInt();
  /** The detected cycle. An empty list means no cycle detected. */
  protected List<PlanningGraph.IDependencyKey> cycle = Collections.emptyList();

  @Override
  public int getClassId() {
    return CLASS_ID;
  }

  /**
   * Returns an empty list when no cycle is found; otherwise it returns the keys from the repeated
   * node round back to it.
   */
  public List<PlanningGraph.IDependencyKey> visit(PlanningGraph planningGraph) {
    planningGraph.visitFromRoots(this);
    return cycle;
  }

  /**
   * The cycle is built in pollNext before this node is visited, so the check here stops the walk
   * at the node that closed the loop, without queuing its children.
   */
  protected void visit(ADependencyNode node, PathAwareContext ctx) {
    final List<PlanningGraph.IDependencyKey> detectedCycle = ctx.getCycle();
    if (detectedCycle.isEmpty()) {
      ctx.visitChildren(node);
    } else {
      this.cycle = detectedCycle;
      ctx.stopVisit();
    }
  }

  @Override
  public void visitRoot(RootNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitPrimitiveNode(PrimitiveNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitCachedPrimitiveNode(CachedPrimitiveNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitCachedPrimitiveAggregationNode(
      CachedPrimitiveAggregationNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitPpNode(PpNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitRangeSharingPpNode(SharingPpNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitCachedPpNode(CachedPpNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitExternalNode(ExternalNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitEmptyNode(EmptyNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public void visitEmptyJoinNode(EmptyExternalNode node, PathAwareContext ctx) {
    visit(node, ctx);
  }

  @Override
  public PathAwareContext createContext(Object... args) {
    return new PathAwareContext();
  }

  @Override
  public boolean beforeVisitingNode(ADependencyNode node) {
    // A node is visited only if the default check passes and markVisited accepts it; the && skips
    // markVisited when the default check fails.
    return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
  }

  @Override
  public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, PathAwareContext ctx) {
    // `PartitioningAwarePpNode` has no impact here
    visitPpNode(node, ctx);
  }

  /** Context aware of the path taken when visiting the {@link PlanningGraph}. */
  protected static final class PathAwareContext
      implements IGraphVisitor.IVisitorContext<ADependencyNode> {
    /**
     * Insertion order is path order from the root, and both trimPathToDepth and buildCycle rely on
     * it.
     */
    protected Set<PlanningGraph.IDependencyKey> path = new LinkedHashSet<>();
    /**
     * Used as a LIFO stack through push and pop, which makes the walk depth first.
     */
    protected final Deque<NodeVisitInformation> toVisit = new ArrayDeque<>();
    private final List<PlanningGraph.IDependencyKey> cycle = new ArrayList<>();

    public void stopVisit() {
      toVisit.clear();
    }

    public List<PlanningGraph.IDependencyKey> getCycle() {
      return cycle;
    }

    @Override
    public boolean isEmpty() {
      return toVisit.isEmpty();
    }

    @Override
    public ADependencyNode pollNext() {
      if (toVisit.isEmpty()) {
        return null;
      }
      final NodeVisitInformation nextNodeInformation = toVisit.pop();
      // E.g. with path [A, B, C] and a popped node of depth 2, three minus two plus one keys are
      // dropped, leaving [A] before the node is added.
      trimPathToDepth(nextNodeInformation.getDepth());

      final ADependencyNode nextNode = nextNodeInformation.getNode();
      if (!path.add(nextNode.getKey())) {
        // The node has already been visited, we detected a cycle
        buildCycle(nextNode.getKey());
      }
      return nextNode;
    }

    private void buildCycle(PlanningGraph.IDependencyKey key) {
      assert cycle.isEmpty();
      // E.g. with path [A, B, C] and repeated key B, the loop skips A and adds B, the remaining
      // keys add C, and B closes the list, giving [B, C, B].
      Iterator<PlanningGraph.IDependencyKey> it = path.iterator();
      while (it.hasNext()) {
        if (key.equals(it.next())) {
          cycle.add(key);
          break;
        }
      }
      it.forEachRemaining(cycle::add);
      cycle.add(key);
    }

    protected void trimPathToDepth(int depth) {
      // Clamped at zero, so a depth beyond the path length keeps the whole path.
      final long toTrim = Long.max(path.size() - depth + 1L, 0L);
      path =
          path.stream()
              .limit(path.size() - toTrim)
              .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void visitChildren(ADependencyNode node) {
      visitNext(node.getChildren());
    }

    @Override
    public void visitNext(Collection<? extends ADependencyNode> nodes) {
      // Children sit one level below the current path, so their depth is its size plus one.
      final int depth = path.size() + 1;
      for (ADependencyNode node : nodes) {
        toVisit.push(new NodeVisitInformation(node, depth));
      }
    }

    @Override
    public Object snapshotState() {
      // Hands the current path to the caller and continues with an empty one until restoreState
      // puts a saved path back.
      final Set<PlanningGraph.IDependencyKey> state = path;
      path = new LinkedHashSet<>();
      return state;
    }

    @Override
    public void restoreState(Object snapshot) {
      path = (Set<PlanningGraph.IDependencyKey>) snapshot;
    }
  }

  /**
   * Wrapper holding a {@link ADependencyNode} and the depth it is at in the {@link PlanningGraph}.
   */
  @Data
  protected static final class NodeVisitInformation {

    private final ADependencyNode node;
    private final int depth;
  }
}
