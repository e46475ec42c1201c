/*
 * Gives a partitioned aggregate provider base multiversion behaviour: transactions and versions
 * come from the parent class, and this class walks the base's partition array for compression,
 * rebuild, memory and monitoring. Each partition holds an underlying multiversion provider and a
 * thread pool tied to a NUMA node, so per-partition work is either grouped by that node or
 * submitted to that pool. Rebuild runs each rebuildable partition as a child task of one shared
 * completer, then points the partitioned version chain at the rebuilt underlying versions. Null
 * slots in the partition array are skipped throughout.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Multiversion implementation of a partitioned {@link IAggregateProvider}.
 *
 * @param <BaseT> Type of the base
 * @param <VersionT> Type of the associated versions
 */
public abstract class AMultiVersionPartitionedAggregateProvider<
        BaseT extends APartitionedAggregateProviderBase,
        VersionT extends APartitionedAggregateProviderVersion<VersionT, BaseT>>
        extends AMultiVersionGlobalAggregateProvider<BaseT, VersionT>
        implements IMonitoredComponent, IRebuildable<APartitionedAggregateProviderVersion<VersionT, BaseT>> {

  /**
   * Constructor.
   *
   * @param base The base this instance is tracking.
   */
  protected AMultiVersionPartitionedAggregateProvider(BaseT base) {
    super(base);
  }

  /**
   * Constructor.
   *
   * @param base The base this instance is tracking.
   * @param initialEpoch The initial epoch.
   */
  protected AMultiVersionPartitionedAggregateProvider(BaseT base, IEpoch initialEpoch) {
    super(base, initialEpoch);
  }

  @Override
  protected APartitionedAggregateProviderTransaction<?> createNewTransaction() {
    // The new transaction starts from the epoch of the most recent version, so its changes are
    // applied on top of the latest state.
    final IEpoch currentEpoch = this.getMostRecentVersion().getEpoch();

    return this.createNewTransaction(currentEpoch);
  }

  /**
   * Creates a new transaction on this provider.
   *
   * @param nextEpoch the current epoch the transaction starts from
   * @return a new {@link APartitionedAggregateProviderTransaction}.
   */
  protected abstract APartitionedAggregateProviderTransaction<?> createNewTransaction(IEpoch nextEpoch);

  @Override
  public APartitionedAggregateProviderTransaction<?> getTransaction() {
    return (APartitionedAggregateProviderTransaction<?>) super.getTransaction();
  }

  @Override
  public APartitionedAggregateProviderTransaction<?> getOrCreateTransaction() {
    return (APartitionedAggregateProviderTransaction<?>) super.getOrCreateTransaction();
  }

  /** @return the base */
  public BaseT getBase() {
    return this.base;
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // An array with no live partition gives back this empty task set.
    final TasksPerNumaNode toRun = TasksPerNumaNode.empty();

    final AtomicReferenceArray<AggregateProviderPartition> partitions = ((APartitionedAggregateProviderBase) this.base).getPartitions();
    final int n = partitions.length();
    for (int i = 0; i < n; i++) {
      final AggregateProviderPartition partition = partitions.get(i);
      if (partition != null) {
        // Each partition's compression tasks are merged under the NUMA node of that partition's
        // thread pool, so they can run on the matching node; null slots add nothing.
        toRun.merge(partition.getThreadPool().getNumaNode(), partition.getUnderlying().compress(destroyOnly));
      }
    }

    return toRun;
  }

  /**
   * @return the capacity of the partition array, i.e. the upper bound on possible partition IDs + 1
   *     (null partitions included)
   */
  public int getPartitionCapacity() {
    // Capacity counts slots, not live partitions: an array of length 8 holding three partitions
    // gives 8. A null array gives 0.
    return ((APartitionedAggregateProviderBase) this.base).getPartitions() == null ? 0 : ((APartitionedAggregateProviderBase) this.base).getPartitions().length();
  }

  protected IMultiVersionAggregateProvider getPartition(int partitionId) {
    // An id at or past the capacity returns null instead of reading past the array; a negative id
    // is not checked here.
    if (this.getPartitionCapacity() <= partitionId) {
      return null;
    }
    final AggregateProviderPartition partition = ((APartitionedAggregateProviderBase) this.base).getPartitions().get(partitionId);
    return partition == null ? null : partition.getUnderlying();
  }

  @Override
  public APartitionedAggregateProviderVersion<VersionT, BaseT> rebuild(CancellableCountedCompleter<?> completer) {
    // The oldest partitioned version is read once, before any task is submitted, so every task
    // walks forward from the same starting version. The method then returns null, since it relinks
    // the chain in place.
    @SuppressWarnings("unchecked") final APartitionedAggregateProviderVersion<VersionT, BaseT> oldestVersion = (APartitionedAggregateProviderVersion<VersionT, BaseT>) ((APartitionedAggregateProviderBase) this.base).getOldestVersion();

    final AtomicReferenceArray<AggregateProviderPartition> partitions = ((APartitionedAggregateProviderBase) this.base).getPartitions();
    final int numPartitions = partitions.length();
    for (int p = 0; p < numPartitions; p++) {
      final AggregateProviderPartition partition = partitions.get(p);
      if (partition != null && partition.getUnderlying() instanceof IRebuildable) {
        // unchecked warning suppressed: no clean way to ensure the cast here
        @SuppressWarnings("unchecked") final IRebuildable<ISquashableAggregateProviderVersion> rebuildable = (IRebuildable<ISquashableAggregateProviderVersion>) partition.getUnderlying();
        // The pending count is raised before submitting, so the parent completer cannot complete
        // until this partition's task has finished; the copied id lets the task index each
        // version's partitions array.
        completer.addToPendingCount(1);
        final int partitionId = p;
        // Rebuild the underlying partition
        partition.getThreadPool().getTransactionPool().submit(new CancellableCountedCompleter<Void>(completer) {
          private static final long serialVersionUID = 1L;

          @Override
          protected void computeSafely() throws Throwable {
            // A null result means the underlying provider has no new version chain to link, and
            // nothing is changed.
            final ISquashableAggregateProviderVersion newUnderlyingOldestV = rebuildable.rebuild(this);
            // Now we have the oldest underlying version, chain the missing partial versions
            // above, as we would do in next(...)
            if (newUnderlyingOldestV != null) {
              // Find the associated partial version.
              APartitionedAggregateProviderVersion<VersionT, BaseT> v = oldestVersion;
              // Moves to the first partitioned version whose epoch is not below the rebuilt
              // oldest; the asserts then require that version to hold this partition at that same
              // epoch.
              while (v.getEpochId() < newUnderlyingOldestV.getEpochId()) {
                v = v.getNext();
              }
              assert v.partitions.length > partitionId && v.partitions[partitionId] != null;
              assert v.partitions[partitionId].getUnderlying().getEpochId() == newUnderlyingOldestV.getEpochId();

              // For each rebuilt underlying version w, v moves forward until its epoch reaches w's
              // and its partition slot is pointed at w. Example: partitioned epochs 3, 4, 5, 6 and
              // rebuilt epochs 4, 6: the slot at epoch 4 gets the first, v jumps to 6 for the
              // second, and epoch 5 keeps what it had.
              for (ISquashableAggregateProviderVersion w = newUnderlyingOldestV; w != null; w = w.getNext()) {
                while (v.getEpochId() < w.getEpochId()) {
                  v = v.getNext();
                }
                v.partitions[partitionId].setUnderlying(w);
              }
            }
          }
        });
      }
    }

    // Now, the partial version chain is already repaired. Return null to indicate that no change
    // has been made to the version chain.
    return null;
  }

  protected ISquashableAggregateProviderPartitionVersion getOldestPartitionVersion(
      APartitionedAggregateProviderVersion<VersionT, BaseT> oldestPartitionedV, int partitionId) {
    // Scans from the given version toward newer ones and returns the first partition version
    // present for the id; versions whose array is too short or whose slot is null are skipped, and
    // null is returned if none holds it.
    for (VersionT v = oldestPartitionedV.asVersion(); v != null; v = v.getNext()) {
      if (v.partitions.length > partitionId) {
        final ISquashableAggregateProviderPartitionVersion partitionV = v.partitions[partitionId];
        if (partitionV != null) {
          // This is the oldest present partition version for this partition.
          return partitionV;
        }
      }
    }

    return null;
  }
  
  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Memory figures are taken from the most recent version only.
    return ((APartitionedAggregateProviderVersion<?, ?>) this.getMostRecentVersion()).getMemoryStatistic();
  }

  /** @return the actual number of partitions */
  public int getPartitionCount() {
    int count = 0;
    // Counts the non-null partitions through getPartition, so slots with no partition are not
    // counted.
    for (int p = 0; p < this.getPartitionCapacity(); p++) {
      if (this.getPartition(p) != null) {
        count++;
      }
    }
    return count;
  }

  // --- MONITORING ---
  @Override
  public List<IProperty> getAvailableAttributes() {
    return Arrays.asList(
        new Property("Partition Count (total capacity)", "partitionCapacity"),
        new Property("Partition Count (actually allocated)", "partitionCount"),
        new Property("PluginType", "Type"),
        new Property("Epoch of latest version", "LatestEpoch"),
        new Property("Partitioning description", "PartitioningDescription"));
  }

  public String getPartitioningDescription() {
    return ((APartitionedAggregateProviderBase) this.base).getPartitioningDescription();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    // No monitoring operations are offered at this level.
    return null;
  }

  @Override
  public IStatistics getStatistics() {
    // No statistics are offered at this level.
    return null;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    final AtomicReferenceArray<AggregateProviderPartition> partitions = ((APartitionedAggregateProviderBase) this.base).getPartitions();
    // A null partition array is treated as having no partitions, and then null is returned rather
    // than an empty map.
    final int partitionCount = partitions == null ? 0 : partitions.length();

    if (partitionCount > 0) {
      // The linked map keeps children in partition-id order. Only underlying providers that are
      // themselves monitored components are listed.
      final Map<String, IMonitoredComponent> children = new LinkedHashMap<String, IMonitoredComponent>(partitionCount);
      for (int p = 0; p < partitionCount; p++) {
        final AggregateProviderPartition partition = partitions.get(p);
        if (partition != null) {
          final IMultiVersionAggregateProvider underlying = partition.getUnderlying();
          if (underlying instanceof IMonitoredComponent) {
            // The id is padded to three digits, so partition 7 is named Partition-007.
            final String name = String.format("Partition-%03d", p);
            children.put(name, (IMonitoredComponent) underlying);
          }
        }
      }

      return children;
    } else {
      return null;
    }
  }
}
