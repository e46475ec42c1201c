package com.selsaren.store.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.impl.DatastoreStructureUtil;
import com.ixdaro.util.impl.IdentityHashSet;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IStoreMetadata;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Rewrite context for schema changes. It tracks the stores and partitions removed by the current
 * operation and runs base updates on the partitions of the retained stores.
 */
@InternalApi(since = "6.0.5")
public class MetadataRewriteContext extends BaseRewriteContext {

	/** The tips of all versions in the history window. */
	protected final Collection<IInternalDatastoreSchemaVersion> heads;
	/** The set of store that will be deleted during the current operation. */
	protected final Set<String> unregisteredStores = ConcurrentHashMap.newKeySet();
	/** The set of partitions that will be deleted during the current operation. */
	protected final Set<PartitionKey> deletedPartitions = ConcurrentHashMap.newKeySet();
	/**
	 * A filter used at store level to know which stores are kept in the new
	 * datastore.
	 */
	private final Predicate<IStoreMetadata> retainedStoreFilter;

	public MetadataRewriteContext(
			Collection<IInternalDatastoreSchemaVersion> heads,
			Predicate<IStoreMetadata> retainedStoreFilter) {
		this.heads = heads;
		this.retainedStoreFilter = retainedStoreFilter;
	}

	/**
	 * Marks the specified {@link StoreBase} has no longer existing.
	 *
	 * @param storeName
	 *            the store to unregister
	 */
	public void unregisterStore(String storeName) {
		this.unregisteredStores.add(storeName);
	}

	/**
	 * Marks the specified {@link StorePartitionBase} has no longer existing.
	 *
	 * @param storeName
	 *            the store to which the partition belong
	 * @param partitionId
	 *            the partition to remove.
	 */
	public void indicatePartitionHasBeenDeleted(String storeName, int partitionId) {
		this.deletedPartitions.add(new PartitionKey(storeName, partitionId));
	}

	/**
	 * @param storeName
	 *            a store name
	 * @param partitionId
	 *            a partition id
	 * @return {@code true} if the partition has been deleted, else {@code false}
	 * @see #indicatePartitionHasBeenDeleted(String, int)
	 */
	public boolean isPartitionDeleted(String storeName, int partitionId) {
		// The lookup relies on PartitionKey's value equality, since a fresh key is built on each
		// call.
		return this.deletedPartitions.contains(new PartitionKey(storeName, partitionId));
	}

	/**
	 * Convenience method that returns the most recently rewritten store base of a
	 * given store.
	 *
	 * @param storeName
	 *            the name of the store of interest.
	 * @return the most recently rewritten store base of a given store.
	 */
	public StoreBase getNextStoreBase(String storeName) {
		// The store must already have a rewritten base, otherwise getPreviousStoreBase throws.
		return this.getNextBase(getPreviousStoreBase(storeName));
	}

	/**
	 * Convenience method that returns the previous store base of a
	 * given store, that have to be already rewritten.
	 *
	 * @param storeName
	 *            the name of the store of interest.
	 * @return the previous store base of a given store.
	 */
	public StoreBase getPreviousStoreBase(String storeName) {
		// Any rewritten base with a matching name may be returned. If none matches, orElseThrow
		// throws NoSuchElementException.
		return StreamUtil.filter(this.rewritten.keySet().stream(), StoreBase.class)
				.filter(storeBase -> storeBase.getMetadata().getName().equals(storeName))
				.findAny()
				.orElseThrow();
	}

	/**
	 * Returns all the previous store partition bases.
	 *
	 * @return all the previous store partition bases, which have to be already rewritten.
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases() {
		return StreamUtil.filter(this.rewritten.keySet().stream(), StorePartitionBase.class)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the already rewritten, previous {@link StorePartitionBase}s, of a given store.
	 *
	 * @param storeName the name of the store of interest.
	 * @return the rewritten previous store partition bases for that store.
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases(String storeName) {
		return getPreviousStorePartitionBases().stream()
				.filter(partitionBase -> partitionBase.getMetadata().getName().equals(storeName))
				.collect(Collectors.toList());
	}

	/**
	 * Returns the already rewritten, previous {@link StorePartitionBase}, of a
	 * given store and partition id.
	 *
	 * @param storeName the name of the store of interest.
	 * @param partitionId the id of the partition of interests.
	 * @return the rewritten previous store partition base for that store and partition.
	 */
	public List<StorePartitionBase> getPreviousStorePartitionBases(String storeName, int partitionId) {
		return getPreviousStorePartitionBases(storeName).stream()
				.filter(partitionBase -> partitionBase.getPartitionId() == partitionId)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the previous (i.e. before the current operation) versions of a given
	 * {@link StoreBase}.
	 *
	 * @param storeName
	 *            the name of the store of interest.
	 * @return the previous versions the given store.
	 */
	public List<? extends IInternalStoreVersion> getPreviousStoreVersions(String storeName) {
		// One store version per head. A head without this store fails with a message naming it.
		// The versions are filtered by the retained filter and sorted oldest epoch first.
		return this.heads.stream()
				.map(head -> head.getStore(storeName))
				.map(store -> Objects.requireNonNull(store, () -> "Cannot find " + storeName + " store"))
				.filter(storeVersion -> this.retainedStoreFilter.test(storeVersion.getMetadata()))
				.map(DatastoreStructureUtil::unwrap)
				.sorted(Comparator.comparingLong(IVersion::getEpochId))
				.collect(Collectors.toList());
	}

	/**
	 * Returns the previous (i.e. before the current operation) partition versions
	 * of a given {@link StorePartitionBase}.
	 *
	 * @param storeName
	 *            the name of the store of interest.
	 * @return the previous versions the given store.
	 */
	public Map<Integer, Set<IInternalStorePartitionVersion>> getPreviousStorePartitionVersions(String storeName) {
		// Identity sets, so a partition version object shared by several heads is kept once.
		final Map<Integer, Set<IInternalStorePartitionVersion>> partitionVersions = new HashMap<>();
		getPreviousStoreVersions(storeName).forEach(storeVersion -> storeVersion
				.getPartitionIds()
				.forEach(partitionId -> {
					partitionVersions
							.computeIfAbsent(partitionId, IdentityHashSet::create)
							.add(storeVersion.getPartition(partitionId));
					return true;
				}));
		return partitionVersions;
	}

	/**
	 * Replaces the previous base with a new base for a partition base before its
	 * first rewrite.
	 *
	 * @param previousBase base of the partition before its first rewrite
	 * @param newBase      a source base for the next rewriting operation, that
	 *                     rewriting operation have to rewrite the {@code newBase}
	 *                     base
	 */
	public <B> void replacePreviousBase(B previousBase, B newBase) {
		updateBase(previousBase, currentBase -> {
			// Only checked with assertions on. It requires that this base has not been rewritten
			// yet.
			assert previousBase == currentBase;
			return newBase;
		});
	}

	/**
	 * Updates the base of each partition before going to the next epoch.<br>
	 * The base update consists in applying the {@code baseUpdater} to the previous
	 * base to get a 'new base'. <br>
	 * Next epoch bases are set with 'new bases'.
	 *
	 * @param baseExtractor
	 *            extracts a {@code B} base from a {@link IInternalStorePartitionVersion}
	 * @param baseUpdater
	 *            a function that, given a base, will update the reference.<br>
	 *            The base which is given correspond to the previous base, the
	 *            retrieved base is the final base for rewritings of the current
	 *            epoch step.
	 */
	public <B> void updateEachBase(
			Function<IInternalStorePartitionVersion, B> baseExtractor,
			IBaseUpdater<B> baseUpdater) {
		forEachBase(getAllPartitions(), baseExtractor, (partitionId, previousBase) -> updateBase(previousBase,
				currentBase -> baseUpdater.apply(partitionId, currentBase)));
	}

	/**
	 * Updates the base of each partition before going to the next epoch.
	 * <p>
	 * The base update consists in applying the {@code baseUpdater} to the previous
	 * base to get a 'new base'. <br>
	 * Next epoch bases are set with 'new bases'.
	 *
	 * @param storeName
	 *            the names of the store from which to update the partition base
	 * @param baseExtractor
	 *            extracts a {@code B} base from a {@link IInternalStorePartitionVersion}
	 * @param baseUpdater
	 *            a function that, given a base, will update the reference.<br>
	 *            The base which is given correspond to the previous base, the
	 *            retrieved base is the final base for rewritings of the current
	 *            epoch step.
	 */
	public <B> void updateEachBase(
			String storeName,
			Function<IInternalStorePartitionVersion, B> baseExtractor,
			IBaseUpdater<B> baseUpdater) {
		forEachBase(storeName, baseExtractor, (partitionId, previousBase)
				-> updateBase(previousBase, currentBase -> baseUpdater.apply(partitionId, currentBase)));
	}

	/**
	 * Performs on all partitions before going to the next epoch.<br>
	 * <p>
	 * Next epoch bases are set with 'new bases'.
	 *
	 * @param storeName
	 *            the names of the store from which to work on the partition base
	 * @param baseExtractor
	 *            extracts a {@code B} base from a {@link IInternalStorePartitionVersion}
	 * @param action
	 *            an action to do
	 */
	public <B> void forEachBase(
			String storeName,
			Function<IInternalStorePartitionVersion, B> baseExtractor,
			IBaseConsumer<B> action) {
		forEachBase(getPartitions(storeName), baseExtractor, action);
	}

	private <B> void forEachBase(
			Stream<IInternalStorePartitionVersion> partitions,
			Function<IInternalStorePartitionVersion, B> baseExtractor,
			IBaseConsumer<B> action) {
		// Partitions are pulled lazily, one per step of the chain. Each distinct base yields one
		// task.
		final Iterator<IInternalStorePartitionVersion> iterator = partitions.iterator();
		// Used to avoid applying the context to the same store partition base twice
		final Set<B> unicitySet = IdentityHashSet.create();

		final CancellableCountedCompleterWithChildren<?> chain = CompleterChain.headless()
				.doWhile(completer -> {
					if (iterator.hasNext()) {
						IInternalStorePartitionVersion head = iterator.next();
						final String storeName = head.getStoreMetadata().getName();
						// Partitions of a store removed in this operation are left untouched.
						if (this.unregisteredStores.contains(storeName)) {
							// The store has been removed in this operation, don't update its partitions.
							return true;
						}
						B base = baseExtractor.apply(head);
						if (!unicitySet.add(base)) {
							// This base has already been edited, skip
							return true;
						}
						StorePartitionBase previousPartitionBase = head.getBase();
						// The deleted check uses the partition id of the old base.
						if (isPartitionDeleted(storeName, previousPartitionBase.getPartitionId())) {
							// The partition has been deleted in this operation.
							// No need to replace it in the base to be updated or to apply a function.
							return true;
						}
						StorePartitionBase currentPartitionBase = getNextBase(previousPartitionBase);
						CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<>(completer) {
							private static final long serialVersionUID = 1L;

							@Override
							protected void computeSafely() {
								// The partition id comes from the next base, while the base passed
								// is the one extracted from the old version.
								action.accept(
										currentPartitionBase.getPartitionId(),
										base);
							}
						};
						// The pending count is raised before submitting, so the parent cannot
						// complete before this task finishes.
						completer.addToPendingCount(1);
						// Actions may run on pool threads in any order, so they must not rely on
						// partition order or on the caller's thread.
						QfsThreadPool.submitOrFork(
								currentPartitionBase.getMixedWorkloadPool().getTransactionPool(),
								task);
						return true;
					}
					return false;
				}).buildChain();

		chain.invoke();
	}

	/**
	 * Returns all the partitions for all the stores
	 *
	 * @return all the partitions from all the stores
	 */
	private Stream<IInternalStorePartitionVersion> getAllPartitions() {
		// Store names come from the first head only. An empty heads collection makes next() throw
		// NoSuchElementException.
		final Collection<String> storeNames = this.heads.iterator().next().getMetadata().getStoreNames();
		return storeNames.stream().flatMap(this::getPartitions);
	}

	private Stream<IInternalStorePartitionVersion> getPartitions(String storeName) {
		// Partitions follow the epoch order of the store versions, oldest first.
		return getPreviousStoreVersions(storeName)
				.stream()
				.flatMap(storeVersion -> IntStream.of(storeVersion.getPartitionIds().toArray())
						.mapToObj(storeVersion::getPartition));
	}

	@FunctionalInterface
	public interface IBaseConsumer<B> {

		/**
		 * Performs this operation on the given base.
		 *
		 * @param partitionId
		 *            the id of the partition that hold the given base
		 * @param base
		 *            a partition base
		 */
		void accept(int partitionId, B base);
	}

	@FunctionalInterface
	public interface IBaseUpdater<B> {

		/**
		 * Performs this operation on the given base.
		 *
		 * @param partitionId
		 *            the id of the partition from where comes the base.
		 * @param base
		 *            a partition base
		 * @return the base to be used in next tree edition operations.
		 */
		B apply(int partitionId, B base);
	}

	/**
	 * Returns the underlying retained store filter, which is a predicate applied to
	 * each previous store metadata of the datastore, in order to know if it should be
	 * copied in the new datastore.
	 *
	 * @return the retained store {@link Predicate}
	 */
	public Predicate<IStoreMetadata> getRetainedStoreFilter() {
		return this.retainedStoreFilter;
	}

	/**
	 * Value key identifying a deleted partition by store name and partition id.
	 */
	public static final class PartitionKey {
		private final String storeName;
		private final int partitionId;

		public PartitionKey(String storeName, int partitionId) {
			this.storeName = storeName;
			this.partitionId = partitionId;
		}

		public String getStoreName() {
			return this.storeName;
		}

		public int getPartitionId() {
			return this.partitionId;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof PartitionKey)) {
				return false;
			}
			final PartitionKey other = (PartitionKey) o;
			if (this.getPartitionId() != other.getPartitionId()) {
				return false;
			}
			final Object this$storeName = this.getStoreName();
			final Object other$storeName = other.getStoreName();
			// Two keys with null store names are equal if their partition ids match.
			if (this$storeName == null ? other$storeName != null : !this$storeName.equals(other$storeName)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getPartitionId();
			final Object $storeName = this.getStoreName();
			// A null name hashes as 43. For example, partition 2 with a null name gives
			// (1*59+2)*59+43 = 3642.
			result = result * PRIME + ($storeName == null ? 43 : $storeName.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "MetadataRewriteContext.PartitionKey(storeName=" + this.getStoreName() + ", partitionId="
					+ this.getPartitionId() + ")";
		}
	}

}
