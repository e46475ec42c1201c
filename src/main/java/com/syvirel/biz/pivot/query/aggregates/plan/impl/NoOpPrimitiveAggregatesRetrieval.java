package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * A primitive retrieval that never computes anything. It only writes an empty
 * {@link RetrievalResultHolder} for its location and partition in the execution plan.
 */
public class NoOpPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {
  private static final long serialVersionUID = 1L;

  /** The target hierarchical mapping */
  protected final IHierarchicalMapping mapping;

  /**
   * Constructor
   *
   * @param parent the parent task
   * @param location the scope location
   * @param executionPlan the global execution plan
   * @param partition the current partition
   * @param mapping the hierarchical mapping
   */
  public NoOpPrimitiveAggregatesRetrieval(
      CancellableCountedCompleter<?> parent,
      IScopeLocation location,
      IExecutionPlan executionPlan,
      int partition,
      IHierarchicalMapping mapping) {

    // Must come first: getLocation(), measures and executionPlan used below are set by the super
    // constructor.
    super(parent, executionPlan, location, partition);

    this.mapping = mapping;

    // The empty result is stored at planning time, so readers find it in the plan without this
    // task ever running. A second result for the same location and partition is an error, not an
    // overwrite.
    if (executionPlan.readPartitionedResults(location, partition) == null) {
      executionPlan.writePartitionedResults(
          getLocation(),
          partition,
          RetrievalResultHolder.createEmptyResult(this.executionPlan, getLocation(), measures));
    } else {
      throw new IllegalStateException("Planning a new NoOp with a result already in the holder... hmmm");
    }
  }

  @Override
  public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
    // The empty result is rebuilt only when the measure set actually changed, so the stored result
    // always lists the current measures.
    if (super.addMeasures(measures)) {
      // we also set the new result that contains the measures
      executionPlan.writePartitionedResults(
          getLocation(),
          partition,
          RetrievalResultHolder.createEmptyResult(executionPlan, getLocation(), getMeasures())
      );
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void clearMeasures() {
    // After clearing, the stored result is replaced so it no longer lists the removed measures.
    super.clearMeasures();

    // we also set the new result without the measures
    executionPlan.writePartitionedResults(
        getLocation(),
        partition,
        RetrievalResultHolder.createEmptyResult(executionPlan, getLocation(), measures)
    );
  }

  /**
   * Kept out of the root parent's children, so the root never tracks this task.
   */
  @Override
  protected void addToRootParentChildrenList() {
    // The NoOp is not added as a child of the root parent.
  }

  @Override
  protected void completeResult(CountedCompleter<?> caller) throws Throwable {
    throw new IllegalStateException("NoOp Primitive Retrievals should not be called on completion"
        + "of another task.");
  }

  @Override
  public void asyncExec() {
    // Both execution paths only run the timer. syncExec reports success because the result was
    // written during construction.
    doExecute();
  }

  @Override
  public boolean syncExec() {
    doExecute();
    return true;
  }

  /** Only records the elapsed time; no work is done. */
  protected void doExecute() {
    startElapsedTimer();
    stopElapsedTimer();
  }

  @Override
  protected void addAsParentChild(CountedCompleter<?> parent) {
    // Only parents that keep a children list record this task; other parent types are ignored.
    if (parent instanceof CancellableCountedCompleterWithChildren) {
      ((CancellableCountedCompleterWithChildren) parent).getOrCreateChildrenList().add(this);
    }
  }

  @Override
  protected void removeFromParentChildren(CancellableCountedCompleter<?> parent) {
    if (parent instanceof CancellableCountedCompleterWithChildren) {
      List<CancellableCountedCompleter<?>> parentChildren =
          ((CancellableCountedCompleterWithChildren) parent).getChildren();
      // Removing a task that was never added, or from a parent with no list yet, is an error
      // rather than a silent no-op.
      if (parentChildren == null || !parentChildren.remove(this)) {
        throw new IllegalStateException(
            "The given child had never been added to its parent: Child=" + this + ", parent=" + parent);
      }
    }
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return mapping;
  }

  @Override
  protected void computeSafely() {
    throw new UnsupportedOperationException(
        "Compute on a " + getClass().getSimpleName() + " should never be called.");
  }

  @Override
  protected void afterCompute(Throwable t) {
    throw new UnsupportedOperationException(
        "Compute on a " + getClass().getSimpleName() + " should never be called.");
  }

  /**************************************************************************************************/
  /* GRAPH */
  /**************************************************************************************************/

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    // Nothing is computed, so no child contributes.
    return Collections.emptySet();
  }

  /**************************************************************************************************/
  /* DEBUG */
  /**************************************************************************************************/

  @Override
  public AAggregatesRetrieval getRetrievalToPrint() {
    // This is a placeholder with no work or storage, so printing is delegated to the first
    // sibling of this retrieval in the execution plan that is not a NoOp.
    IAggregatesRetrieval[] siblings = executionPlan.getSiblings(this);
    // Siblings are scanned in array order, skipping null entries. The first non-NoOp sibling is
    // cast to AAggregatesRetrieval, so a sibling of another type fails the cast.
    for (IAggregatesRetrieval retrieval : siblings) {
      if (retrieval != null && !(retrieval instanceof NoOpPrimitiveAggregatesRetrieval)) {
          return (AAggregatesRetrieval) retrieval;
      }
    }
    // All siblings are null or NoOps
    return this;
  }
}
