/*
 * Holds one partition version per partition id, with null where no partition exists, as a snapshot
 * bound to an epoch and a store base. When a newer version of the same base replaces it,
 * markObsolete records a transition that gives, for each affected partition, the field-id sets
 * used as drop conditions, or an empty set for dropped empty partitions. squash squashes the
 * partitions in parallel on their transaction pools while merging the chain of transitions from an
 * older version up to this one into a single transition, then waits for every task. rewrite
 * rebuilds the version for a new epoch and base through a rewrite context and re-links its
 * transition.
 */
package com.selsaren.store.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class StoreVersion
		extends
		ABasedVersion<StoreVersion, StoreBase, StoreTransaction>
		implements
		IInternalStoreVersion {


	/** The store partition versions. */
	protected final IInternalStorePartitionVersion[] storePartitionVersions;

	/** The number of non null partitions. */
	protected final int partitionCount;

	/** The metadata of the store. */
	protected final IStoreMetadata metadata;

	/** The transition from this version to the next one. */
	protected volatile IStoreTransition transition;

	/**
	 *
	 * Constructs a store version with the given partition versions.
	 * <p>
	 * <b>Note:</b> the store version keeps a reference to the given array.
	 * It does not perform a defensive copy.
	 *
	 * @param epoch The version epoch.
	 * @param base The store base.
	 * @param storePartitionVersions The partition versions.
	 */
	public StoreVersion(
			final IEpoch epoch,
			final StoreBase base,
			final IInternalStorePartitionVersion[] storePartitionVersions) {
		super(epoch, base);
		this.storePartitionVersions = storePartitionVersions;
		// Counted once here, skipping null slots; for partitions [p0, null, p2] the count is 2
		// while getMaxPartitionId is 2, so the two must not be used interchangeably.
		this.partitionCount = computeNumPartitions(this.storePartitionVersions);
		this.metadata = base.getMetadata();
	}

	@Override
	public void markObsolete(final StoreVersion newVersion, final StoreTransaction transaction) {
		// Transitions only link versions of the same base, so a successor from another base leaves
		// this version without a transition.
		if (this.base != newVersion.getBase()) {
			return;
		}

		final IStoreTransition transition = createTransition(newVersion, transaction);
		// A version may receive only one transition; a second markObsolete call throws after the
		// new transition has already been built.
		if (null != this.transition) {
			throw new IllegalStateException();
		}
		this.setTransition(transition);
	}

	/**
	 * Creates this version transition.
	 */
	protected IStoreTransition createTransition(final StoreVersion newVersion, final StoreTransaction transaction) {
		// Each partition's set of field-id sets is copied into a new HashSet, so later changes to
		// the transaction's outer set do not reach the history; the inner TIntSets are still
		// shared.
		final Map<Integer, IDropHistory> history = transaction.dropConditionFields
				.entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> new DropHistory(new HashSet<>(entry.getValue()))));
		
		// Partitions dropped for being empty are recorded with an empty set unless they already
		// have drop conditions; for conditions on {1} and empty drops {1, 3}, the history keys are
		// 1 (its conditions) and 3 (empty set).
		transaction.emptyPartitionsDropped
				.stream()
				.filter(partitionId -> !transaction.dropConditionFields.containsKey(partitionId))
				.forEach(partitionId -> history.put(
						partitionId,
						new DropHistory(Collections.emptySet())));
		
		return new StoreTransition(newVersion, history);
	}

	@Override
	public IStoreTransition getTransition() {
		return this.transition;
	}

	protected void setTransition(IStoreTransition transition) {
		this.transition = transition;
	}

	protected int computeNumPartitions(final IStorePartitionVersion[] partitions) {
		int partitionCount = 0;
		for (final IStorePartitionVersion partition : partitions) {
			if (partition != null) {
				partitionCount++;
			}
		}
		return partitionCount;
	}

	@Override
	public IInternalStorePartitionVersion getPartition(final int partitionId) {
		// Ids past the end of the array return null, the same answer as a slot with no partition.
		if (partitionId >= this.storePartitionVersions.length) {
			return null;
		}
		return this.storePartitionVersions[partitionId];
	}

	@Override
	public int getPartitionCount() {
		return this.partitionCount;
	}

	@Override
	public int getMaxPartitionId() {
		// Derived from the array length, so trailing null slots still count toward the maximum id.
		return this.storePartitionVersions.length - 1;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return this.metadata.getReferencesMetadata();
	}

	@Override
	public long getMaxSize() {
		// Adds up records.size() for each partition, skipping null partitions and null record
		// sets.
		long length = 0;
		for (IInternalStorePartitionVersion partition : this.storePartitionVersions) {
			if (partition == null)
				continue;

			IRecordSetVersion records = partition.getRecords();
			if (records == null) {
				continue;
			}

			length += records.size();
		}
		return length;
	}

	@Override
	public String toString() {
		return "StoreV[" + this.metadata.getName() + "]@" + this.getEpoch().toHumanString() + " " + hashCode();
	}

	@Override
	public void markAsDiscarded() {
		for (final IInternalStorePartitionVersion partition : this.storePartitionVersions) {
			if (partition != null) {
				partition.markAsDiscarded();
			}
		}
	}

	@Override
	public void squash(final IInternalStoreVersion versionBefore, Set<IInternalStoreVersion> forcefullyDiscardedVersions) {

		// The sync tracks pending partition tasks; sync.invoke at the end of the method waits for
		// them.
		final CompletionSync sync = new CompletionSync();

		for (int partitionId = 0; partitionId < this.storePartitionVersions.length; partitionId++) {
			final IInternalStorePartitionVersion partitionAfter = this.storePartitionVersions[partitionId];
			final IInternalStorePartitionVersion partitionBefore = (versionBefore == null) ? null
					: versionBefore.getPartition(partitionId);

			// Ids absent from both versions are skipped; an id present only in the older version
			// is a deleted partition, whose later versions are all squashed.
			if (partitionAfter != null || partitionBefore != null) {
				final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
					@Override
					protected void computeSafely() {
						if (partitionAfter != null) {
							partitionAfter.squash(partitionBefore, null);
						} else {
							// Squash the partition with 'null' as an after-version: this is a trimming of a deleted partition.
							partitionBefore.squashAllAfter();
						}
					}
				};
				// The pending count is raised before submission so that a task completing at once
				// cannot bring the count to zero ahead of the remaining submissions.
				sync.addToPendingCount(1);
				if (partitionAfter != null) {
					// The task runs on the pool of the partition that exists, preferring the newer
					// one.
					partitionAfter.getMixedWorkloadPool().getTransactionPool().submit(task);
				} else {
					partitionBefore.getMixedWorkloadPool().getTransactionPool().submit(task);
				}
			}
		}

		// Merge transitions
		if (null != versionBefore) {
			// Walks from versionBefore along transitions until reaching this version, adding each
			// step's field-id sets per partition; for v1 -(p0:{A})-> v2 -(p0:{B}, p2:{})-> this,
			// the result is p0:{A, B}, p2:{}.
			final HashMap<Integer, DropHistory> mergedInfos = new HashMap<>();

			IInternalStoreVersion v = versionBefore;
			while (this != v) {
				// Reaching null or a version without a transition means this version is not
				// reachable from versionBefore, so the walk stops with an exception.
				if (v == null) {
					throw new IllegalStateException(versionBefore.getEpoch().toString());
				}

				final IStoreTransition t = v.getTransition();
				if(null == t){
					throw new IllegalStateException(v.getEpoch().toHumanString());
				}

				t
					.getDropHistory()
					.forEach((partitionId, partitionInfo) -> mergedInfos
							.computeIfAbsent(partitionId, k -> new DropHistory(new HashSet<>()))
							.dropConditionFields
							.addAll(partitionInfo.getDropConditionFields()));
				// Advancing to the transition's target moves the walk one version closer to this
				// one.
				v = t.getVersion();
			}

			((StoreVersion) versionBefore).setTransition(new StoreTransition(this, mergedInfos));
		}

		// Called after the merge, so merging overlaps the partition squashes; the method returns
		// only when all submitted tasks have completed.
		sync.invoke();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {

		IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();

		// Partitions are visited in id order, so child statistics appear in that order.
		for (int p = 0; p <= getMaxPartitionId(); p++) {

			IInternalStorePartitionVersion partition = getPartition(p);

			if (partition != null) {

				IMemoryStatistic partitionMemoryStat = partition.getMemoryStatistic();

				builder.withChild(partitionMemoryStat);
			}
		}

		return builder
				.withName("Store")
				.withCreatorClasses(getClass())
				.withAttribute("storeName", getMetadata().getName())
				.withAttribute("epoch", getEpochId())
				.withAttribute("branch", getEpoch().getBranch())
				.build();
	}

	@Override
	public IInternalStoreVersion rewrite(IEpoch newEpoch,
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// The partition array and transition are rebuilt against the rewritten base, not copied
		// from this version.
		final StoreBase newBase = rewriteContext.getRewrittenBase(this.base);
		final IInternalStorePartitionVersion[] newStorePartitionVersions =
				rewriteStorePartitionVersions(rewriteContext, newEpoch, newBase);

		final StoreVersion newVersion = new StoreVersion(newEpoch, newBase, newStorePartitionVersions);
		reattachTransition(rewriteContext, newVersion);

		return newVersion;
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
		Stream
				.of(this.storePartitionVersions)
				.filter(Objects::nonNull)
				.forEach(partition -> partition.registerUnderlyingBases(baseConsumer));
	}

	protected IInternalStorePartitionVersion[] rewriteStorePartitionVersions(
			IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext,
			IEpoch newEpoch,
			StoreBase newBase) {
		// The new array is sized from the new base's maximum id, which can exceed the old array
		// length; isNullPartitionVersion covers those extra ids.
		return IntStream.rangeClosed(0, newBase.getMaxPartitionId()).mapToObj(partitionId -> {
			final DatastoreVersionKeys.VersionPartitionKey key = new DatastoreVersionKeys.VersionPartitionKey(partitionId);
			// A sub-version registered in the context takes precedence, then deleted or absent
			// partitions become null, and only then is the existing partition version rewritten.
			if (isNewPartitionVersion(rewriteContext, key)) {
				// This is a new version
				return (IInternalStorePartitionVersion) rewriteContext.getSubVersion(this, key);
			} else if (isNullPartitionVersion(rewriteContext, partitionId)) {
				return null;
			} else {
				return rewriteContext.getRewrittenVersion(this.storePartitionVersions[partitionId]);
			}
		}).toArray(IInternalStorePartitionVersion[]::new);
	}

	private boolean isNewPartitionVersion(IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext,
			IDatabaseVersionTreeRewriting.ISubVersionKey key) {
		return rewriteContext.hasSubVersion(this, key);
	}

	/**
	 * The length test runs before the array access, so ids beyond the old array yield true instead
	 * of an index error.
	 */
	private boolean isNullPartitionVersion(IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext,
			int partitionId) {
		// A partition version is null when it was deleted, or when there was no partition at that ID.
		return rewriteContext.isPartitionDeleted(this.metadata.getName(), partitionId)
				|| partitionId >= this.storePartitionVersions.length
				|| null == this.storePartitionVersions[partitionId];
	}

	protected void reattachTransition(IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext,
			StoreVersion newVersion) {
		// Only the link to the next version survives a rewrite; its drop history is replaced by an
		// empty map.
		if (this.transition != null) {
			final StoreVersion nextVersion =
					rewriteContext.getRewrittenVersionForTransition((StoreVersion) this.transition.getVersion());
			newVersion.setTransition(new StoreTransition(nextVersion, Collections.emptyMap()));
		}
	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		return base.getDictionaryProvider();
	}

	protected static class StoreTransition extends ATransactionalVersion.Transition<StoreVersion>
			implements IStoreTransition {

		/**
		 * Keyed by partition id; partitions without drops have no entry.
		 */
		protected final Map<Integer, ? extends IDropHistory> history;
		
		public StoreTransition(StoreVersion version, Map<Integer, ? extends IDropHistory> history) {
			super(version);
			this.history = history;
		}

		@Override
		public Map<Integer, ? extends IDropHistory> getDropHistory() {
			return history;
		}
		
		public String toString() {
			return "StoreTransition [history=" + history + "]";
		}
	}

	protected static class DropHistory implements IDropHistory {
		/**
		 * Each element is one set of field ids used as a drop condition for the partition.
		 */
		protected final Set<TIntSet> dropConditionFields;

		public DropHistory(Set<TIntSet> dropConditionFields) {
			super();
			this.dropConditionFields = dropConditionFields;
		}
		
		@Override
		public Set<TIntSet> getDropConditionFields() {
			return dropConditionFields;
		}
		
		public String toString() {
			return "DropHistory [fields=" + dropConditionFields + "]" ;
		}
	}
}
