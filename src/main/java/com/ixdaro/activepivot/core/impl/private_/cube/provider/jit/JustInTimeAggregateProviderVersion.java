/*
 * Answers aggregate queries by running them against the database at query time, so each version
 * holds no aggregates, only its epoch, base, hierarchy versions and a partitioning snapshot. For a
 * query, the base builds an execution context from this version's epoch, the database version
 * resolved through the query context, and the hierarchies. createRetrievals then builds one
 * retrieval per planned partition, and all of them share flags and one array. With no data to
 * merge, squash only records a transition and squashAllAfter clears it. Rewrite maps the base and
 * every hierarchy through the rewrite context into a new version for the new epoch.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.pivot.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.JITPrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.impl.QueryCache;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Aggregate provider which executes queries at runtime.
 */
public class JustInTimeAggregateProviderVersion
    extends AGlobalAggregateProviderVersion<
    JustInTimeAggregateProviderVersion,
    JustInTimeAggregateProviderBase> implements
    IInternalAggregateProviderVersion {

  /** Cached {@link PartitioningSnapshot}. */
  private final IPartitioningSnapshot partitioningSnapshot;

  /**
   * The partitioning snapshot is derived from the base once, in either constructor, and
   * getPartitioningSnapshot returns that same object afterwards.
   */
  public JustInTimeAggregateProviderVersion(
      final IEpoch epoch,
      final JustInTimeAggregateProviderBase base) {
    super(epoch, base);
    partitioningSnapshot = PartitioningSnapshot.from(
        base.getPartitioning(),
        base.getMaxPartitionId()
    );
  }

  /**
   * Used by rewrite to pair a rewritten base with rewritten hierarchy versions instead of the
   * hierarchies the base would supply.
   */
  protected JustInTimeAggregateProviderVersion(
      final IEpoch epoch,
      final JustInTimeAggregateProviderBase base,
      final List<? extends IHierarchyVersion> hierarchies) {
    super(epoch, base, hierarchies);
    partitioningSnapshot = PartitioningSnapshot.from(
        base.getPartitioning(),
        base.getMaxPartitionId()
    );
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Reports a zero memory footprint because the version keeps no aggregate data of its own.
    return new DefaultMemoryStatistic.Builder()
        .withName("PartialProvider")
        .withCreatorClasses(getClass())
        .withMemoryFootPrint(0L, 0L) // empty provider
        .withAttribute("type", getType())
        .withAttribute("providerId", getBase().getId())
        .build();
  }

  @Override
  public void markAsDiscarded() {
    // Empty provider
  }

  @Override
  public void squash(
      final ISquashableAggregateProviderVersion versionBefore,
      final Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
    // Throws ClassCastException if the earlier version is not a just-in-time provider version.
    final JustInTimeAggregateProviderVersion before = (JustInTimeAggregateProviderVersion) versionBefore;

    // Empty provider
    updateAfterSquash(before, new ATransactionalVersion.Transition<>(this));
  }

  @Override
  public void squashAllAfter() {

    // Empty provider
    setTransition(null);
  }

  /**
   * The parent completer is not passed on; only the filter reaches the base.
   */
  @Override
  public IAggregateProviderExecutionContext createExecutionContext(
      final CancellableCountedCompleter<?> parent,
      final ICubeFilter filter) {
    return base.createExecutionContext(this.getEpochId(), getDatabaseVersion(), this.hierarchies,
        filter);
  }

  /**
   * Nothing is materialized, so there is no stored row count to report.
   */
  @Override
  public long getCardinality() {
    // NA
    return 0;
  }

  @Override
  public IPrimitiveRetrieval[] createRetrievals(
      CancellableCountedCompleter<?>[] parents,
      IExecutionPlan executionPlan,
      IScopeLocation location,
      IAggregateProviderExecutionContext executionContext) {

    // Get the partitioning
    IPartitioningSnapshot plannedPartitioning = executionPlan.getPartitioning();

    // Get the number of partitions
    int numPartitions = plannedPartitioning.getMaxPartitionId() + 1;
    // A null parents array counts as zero parents, so it fails the check below with a clear
    // message rather than a NullPointerException in the loop.
    int numOfParents = (parents == null) ? 0 : parents.length;

    // Each partition needs its own parent completer: a plan whose max partition id is 3 has 4
    // partitions and requires exactly 4 parents.
    if (numPartitions != numOfParents) {
      throw new IllegalStateException(String.format(
          "numPartitions=%d, numOfParents=%d (parents=%s)",
          numPartitions, numOfParents, Arrays.toString(parents)
      ));
    }

    // Create a retrieval per partition
    IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[numPartitions];
    // Both flags are shared by every retrieval created in this call, as is the retrievals array
    // passed to each one, so the per-partition retrievals see each other's execution and stop
    // state.
    AtomicBoolean executionFlag = new AtomicBoolean(false);
    AtomicBoolean stopFlag = new AtomicBoolean(false);
    for (int p = 0; p < numPartitions; p++) {
      retrievals[p] = new JITPrimitiveAggregatesRetrieval(
          parents[p],
          location,
          executionPlan,
          this,
          executionContext,
          executionFlag,
          stopFlag,
          retrievals,
          plannedPartitioning.getAlgorithm(),
          p);
    }

    // The caller receives a shallow copy, so changing its slots does not alter the array the
    // retrievals hold.
    return retrievals.clone();
  }

  @Override
  public IPartitioningSnapshot getPartitioningSnapshot() {
    return this.partitioningSnapshot;
  }

  private IDatabaseVersion getDatabaseVersion() {
    // Resolved on each call from the current query context rather than stored in the version.
    return QueryCache.retrieveDatabaseVersion(this.getContext());
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // Only the base is registered; this version holds no other underlying structure.
    baseConsumer.accept(this.base);
  }

  @Override
  public JustInTimeAggregateProviderVersion rewrite(
      IEpoch newEpoch,
      IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
    JustInTimeAggregateProviderBase newBase = rewriteContext.getRewrittenBase(this.base);
    // Each hierarchy is cast to the internal type so the rewrite context can map it; a hierarchy
    // of another type would fail the cast.
    List<? extends IHierarchyVersion> newHierarchies = this.hierarchies.stream()
        .map(IInternalHierarchyVersion.class::cast)
        .map(rewriteContext::getRewrittenVersion)
        .collect(Collectors.toList());

    return new JustInTimeAggregateProviderVersion(newEpoch, newBase, newHierarchies);
  }
}
