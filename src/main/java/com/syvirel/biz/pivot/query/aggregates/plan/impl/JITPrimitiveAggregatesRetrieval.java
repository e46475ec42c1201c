package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.AJustInTimeQuery;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JITQueryResultAcceptor;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderVersion;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link IPrimitiveRetrieval} for external database.
 * It uses the {@link JustInTimeAggregateProviderVersion} to retrieve the data. It uses the {@link IHierarchicalMapping} to make the link between
 * the field name and the actual leaf level.
 *
 * 
 */
public class JITPrimitiveAggregatesRetrieval extends AExpandablePrimitiveAggregatesRetrieval {
  /** Serial version UID */
  private static final long serialVersionUID = 60000L;

  /** The actual execution context */
  protected final IAggregateProviderExecutionContext executionContext;
  /** Flag to indicate if the execution has started */
  protected final AtomicBoolean executed;
  /** Flag to indicate if the execution has been stopped */
  protected final AtomicBoolean stopped;
  /** The retrievals of all the query partitions */
  protected final IPrimitiveRetrieval[] partitionRetrievals;

  /** The store partition specific provider */
  protected final JustInTimeAggregateProviderVersion providerPartition;
  protected final IPartitioning queryPartitioning;

  /**
   * Constructor for {@link JITPrimitiveAggregatesRetrieval}
   *
   * @param parent
   * @param location
   * @param executionPlan
   * @param providerVersion
   * @param executionContext
   * @param executed
   * @param stopped
   * @param allRetrievals
   * @param queryPartitioning
   * @param partition
   */
  public JITPrimitiveAggregatesRetrieval(
      CancellableCountedCompleter<?> parent,
      IScopeLocation location,
      IExecutionPlan executionPlan,
      JustInTimeAggregateProviderVersion providerVersion,
      IAggregateProviderExecutionContext executionContext,
      AtomicBoolean executed,
      AtomicBoolean stopped,
      IPrimitiveRetrieval[] allRetrievals,
      IPartitioning queryPartitioning,
      int partition) {

    super(parent, executionPlan, location, partition);

    // The execution flags are shared by all partition retrievals and must still be unset when each
    // one is built.
    assert !executed.get();
    assert !stopped.get();

    this.stopped = stopped;
    this.executed = executed;
    this.partitionRetrievals = allRetrievals;
    this.executionContext = executionContext;
    this.providerPartition = providerVersion;
    this.queryPartitioning = queryPartitioning;
    // Released by tryComplete in afterCompute once the query has been submitted.
    addToPendingCount(1);
  }

  @Override
  protected void computeSafely() throws Throwable {
    // Only the first partition retrieval to run performs the work for all partitions, starting
    // every partition's timer.
    if (this.executed.compareAndSet(false, true)) {
      for(IPrimitiveRetrieval partitionRetrieval : this.partitionRetrievals) {
        // The partition array may contain null entries; they are skipped everywhere.
        if(partitionRetrieval != null) {
          ((AAggregatesRetrieval) partitionRetrieval).startElapsedTimer();
        }
      }

      // With no measures, no query is made and each partition completes with a null result.
      // afterCompute then does not call tryComplete.
      if (getMeasures().isEmpty()) {
        // If we are not requesting any measures, just call the completion handler right away
        for (IPrimitiveRetrieval retrieval : this.partitionRetrievals) {
          if (retrieval != null)
            retrieval.complete(null);
        }
      } else {
        // Retrieve aggregates asynchronously
        retrieveAggregatesAsync();
      }

    }
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return this.providerPartition.getHierarchicalMapping();
  }

  @Override
  protected void afterCompute(Throwable t) {
    if (t == null) {
      // Mirrors the condition in computeSafely: the pending count is released only when a query
      // was submitted.
      if (!getMeasures().isEmpty()) {
        // Query has been submitted (asynchronous execution), finalize it as soon as possible
        tryComplete();
      }
    } else {
      // A failure here is propagated to every partition retrieval, since none of them will receive
      // results.
      for (IPrimitiveRetrieval partitionRetrieval : this.partitionRetrievals) {
        if(partitionRetrieval != null) {
          partitionRetrieval.completeExceptionally(t);
        }
      }
    }
  }

  /**
   * Results go through the acceptor straight to the partition retrievals, so this retrieval has
   * none of its own.
   */
  @Override
  protected void completeResult(CountedCompleter<?> caller) throws Throwable {
    // Do nothing
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    return Collections.emptySet();
  }

  public AtomicBoolean getStoppedFlag() {
    return this.stopped;
  }

  /**
   * Creates the just-in-time query for the requested measures and submits it asynchronously.
   */
  void retrieveAggregatesAsync() {
    IScopeLocation location = getLocation();
    IHierarchicalMapping mapping = getHierarchicalMapping();

    JITQueryResultAcceptor acceptor = new JITQueryResultAcceptor(this, this.partitionRetrievals);

    Collection<? extends IMeasureMember> measures = getMeasures();
    // Join measures are rejected before any query is created.
    if (measures.stream().anyMatch(IJoinMeasure.class::isInstance)) {
      throw new IllegalStateException("Existing join measures to retrieve " + this);
    }

    // The location must hold no analysis-level coordinates; this is checked only when assertions
    // are enabled.
    assert LocationUtil.hasAnalysisLevelCoordinates(location, mapping) == LocationUtil.HasAnalysisLevelCoordinatesResult.NO;
    AJustInTimeQuery query = this.providerPartition.getBase().createQuery(this,
        this.executionContext,this.executionPlan::spawnRetrievalResultTracker,this.queryPartitioning
     );
    query.submit(this, acceptor);

  }

  @Override
  protected IInternalAggregatesRetrievalResult expandResult(IInternalAggregatesRetrievalResult result, IScopeLocation location) {
    return this.providerPartition.expandResult(result, location);
  }

}// class
