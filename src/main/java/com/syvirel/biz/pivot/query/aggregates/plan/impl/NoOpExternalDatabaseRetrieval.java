/*
 * Represents an external database retrieval for an empty external node, so no request is ever run
 * against the database. The constructor passes parent, partition, retriever, child retrievals and
 * the shared execution and stopped flags to the base class, and copies the node's measures into an
 * array. getRequest always answers one shared request built on the constant false condition. The
 * three execution hooks throw instead of running, both timings read zero, it asks not to be
 * printed, and its retrieval info is a no-op info holding the false condition's text.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.plan.graph.impl.EmptyExternalNode;

import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;

public class NoOpExternalDatabaseRetrieval extends AExternalDatabaseRetrieval {

  protected final IAggregatedMeasure<?, ?>[] measures;

  /**
   * Used both in NOOP_REQUEST and in the text of the built retrieval info, so the two always
   * agree.
   */
  protected static final ICondition ALWAYS_FALSE = BaseConditions.FALSE;

  /**
   * A single static request reused by every instance; its name and only field path are the same
   * marker string, paired with the false condition.
   */
  public static final DatabasePrefetchRequest NOOP_REQUEST = new DatabasePrefetchRequest(
      "_NOOP_",
      Set.of(FieldPath.of( "_NOOP_" )),
      ALWAYS_FALSE);

  /**
   * Constructor.
   *
   * @param parent parent retrieval
   * @param partition partition id
   * @param retriever retriever
   * @param emptyNode node
   * @param partRetrievals children retrievals
   * @param executionFlag execution flag
   * @param stoppedFlag flag indicating whether the computation is stopped or not
   */
  public NoOpExternalDatabaseRetrieval(CancellableCountedCompleter<?> parent,
                                       int partition,
                                       ActivePivotAggregatesRetriever retriever,
                                       EmptyExternalNode emptyNode,
                                       AExternalDatabaseRetrieval[] partRetrievals,
                                       AtomicBoolean executionFlag,
                                       AtomicBoolean stoppedFlag) {
    super(parent, partition, retriever, partRetrievals, executionFlag, stoppedFlag);
    // The measures are copied once into a new array, so later changes to the node's collection are
    // not seen by getMeasures.
    measures = emptyNode.getMeasures().toArray(IAggregatedMeasure[]::new);
  }

  @Override
  public DatabasePrefetchRequest getRequest() {
    return NOOP_REQUEST;
  }

  @Override
  public IAggregatedMeasure<?, ?>[] getMeasures() {
    return this.measures;
  }

  @Override
  protected void completeResult(CountedCompleter<?> caller) throws Throwable {
    // Each execution hook throws UnsupportedOperationException, so a task that reaches completion,
    // compute or afterCompute fails at once instead of yielding a result.
    throw new UnsupportedOperationException("NoOp ExternalRetrievals are never executed");
  }

  @Override
  protected void computeSafely() throws Throwable {
    throw new UnsupportedOperationException("NoOp ExternalRetrievals are never executed");
  }

  @Override
  protected void afterCompute(Throwable t) {
    throw new UnsupportedOperationException("NoOp ExternalRetrievals are never executed");
  }

  @Override
  public long getStartTime() {
    // Zero start and elapsed times since nothing runs; with shouldBePrinted false it is also left
    // out of printed execution details.
    return 0;
  }

  @Override
  public long getElapsedTime() {
    return 0;
  }

  @Override
  public void printExecutionDetails(StringBuilder sb, int indentation, long executionStartTime) {
    // nothing to print
  }

  @Override
  public boolean shouldBePrinted() {
    return false;
  }

  @Override
  public IExternalRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
    // The id is kept, but filterId and executionStartTime are ignored; the info records only the
    // false condition's string form.
    return ExternalRetrievalInfo.noop(id, ALWAYS_FALSE.toString());
  }

}
