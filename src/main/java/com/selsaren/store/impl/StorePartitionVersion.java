/*
 * Holds one epoch's snapshot of a store partition: the record set, the unique and secondary index
 * versions, the key index (one of the unique indexes) and the references the partition owns. The
 * constructor rejects parts whose epoch does not fit the partition epoch. Lifecycle calls
 * (discard, squash, squashAllAfter) fan out from here to the records and to every index. rewrite
 * builds the equivalent version for a new epoch. It matches old indexes to the new base's indexes
 * by indexed field names and old references to new ones by metadata, and prefers any sub-version
 * the rewrite context already holds.
 */
package com.selsaren.store.impl;

import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.IInternalStorePartitionVersion;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.ixdaro.store.structure.DatastoreVersionKeys;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * This class represents a snapshot in time of a {@link StorePartitionBase}, herself representing a partition of a
 * {@link com.selsaren.store.IDatastore}. Therefore, it acts as a container for:
 * <p>
 *      - Very first level structures (i.e. the {@link #records}, the {@link #uniqueIndexes} and {@link #secondaryIndexes}).
 *      - The {@link #keyIndex}, if any.
 *      - The {@link #concreteReferences}, which are references only strictly useful in this scope (within the partition)
 *
 */
public class StorePartitionVersion extends ABasedVersion<StorePartitionVersion, StorePartitionBase, StorePartitionTransaction> implements IInternalStorePartitionVersion {

	/** The version of the records of the partition. */
	protected final IInternalRecordSetVersion records;

	/** The owned references of this partition. */
	protected final List<IInternalConcreteReferenceVersion> concreteReferences;

	/** Array of unique indexes. */
	protected final IInternalUniqueRecordIndexVersion[] uniqueIndexes;

	/** Array of secondary indexes. */
	protected final IInternalSecondaryRecordIndexVersion[] secondaryIndexes;

	/** The key index, taken from the unique indexes, or null if there is none. */
	protected final IInternalUniqueRecordIndexVersion keyIndex;

	/**
	 * Constructor.
	 *
	 * @param epoch                 The epoch of the version that owns the instance.
	 * @param base                  The base to which this version belongs to.
	 * @param records               The structure containing all the records and positions of the partition.
	 * @param concreteReferences    The structure storing all the references.
	 * @param uniqueIndexes         The unique record indices.
	 * @param secondaryIndexes      The secondary record indices.
	 * @param keyIndexPosition		The position of the key index of this partition in the list of unique indices, -1 if there is none.
	 */
	public StorePartitionVersion(
			final IEpoch epoch,
			final StorePartitionBase base,
			final IInternalRecordSetVersion records,
			final List<IInternalConcreteReferenceVersion> concreteReferences,
			final IInternalUniqueRecordIndexVersion[] uniqueIndexes,
			final IInternalSecondaryRecordIndexVersion[] secondaryIndexes,
			final int keyIndexPosition) {
		super(epoch, base);

		// Testing the epoch of the records
		if(epoch.getId() != records.getEpochId())
			throw new IllegalStateException("Partition has epoch " + epoch + ", but records have epoch " + records.getEpoch());
		// Records must carry exactly the partition's epoch id, so the rewrite context has to hand
		// back records already moved to the new epoch.
		this.records = records;

		// A negative position means the store has no key index. A non-negative one must be a valid
		// slot of uniqueIndexes, otherwise the array access throws. The key index is the same
		// object as that array element, and getMemoryStatistic relies on this identity.
		if (keyIndexPosition >= 0) {
			this.keyIndex = uniqueIndexes[keyIndexPosition];
		} else {
			this.keyIndex = null;
		}

		// Each unique index must have exactly the partition epoch id; any mismatch aborts
		// construction with IllegalStateException.
		for(final IInternalUniqueRecordIndexVersion uniqueIndex : uniqueIndexes) // Testing all unique indexes epoch
			if(epoch.getId() != uniqueIndex.getEpochId())
				throw new IllegalStateException("Partition epoch=" + epoch + ", unique index epoch=" + uniqueIndex.getEpoch());
		this.uniqueIndexes = uniqueIndexes;

		// Secondary indexes follow the same exact-epoch rule as unique indexes.
		for(final IInternalSecondaryRecordIndexVersion secondaryIndex : secondaryIndexes) // Testing all secondary indexes epoch
			if(epoch.getId() != secondaryIndex.getEpochId())
				throw new IllegalStateException("Partition epoch=" + epoch + ", secondary index epoch=" + secondaryIndex.getEpoch());
		this.secondaryIndexes = secondaryIndexes;

		// References are checked with "<" rather than "!=". A reference may keep an older epoch
		// than the partition but never a newer one: partition epoch 7 accepts a reference at epoch
		// 5 and rejects one at 9, with IllegalArgumentException.
		for(final IConcreteReferenceVersion reference : concreteReferences) {// Testing all references epoch
			if(epoch.getId() < reference.getEpochId()) {
				throw new IllegalArgumentException("Partition has epoch " + epoch
						+ " but reference has epoch " + reference.getEpoch());
			}
		}
		// The list is stored as passed in; getConcreteReference and getReferenceCount read it by
		// position.
		this.concreteReferences = concreteReferences;
	}

	@Override
	public int getPartitionId() {
		return this.base.getPartitionId();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.base.getMixedWorkloadPool();
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		this.base.submitTask(task);
	}

	@Override
	public IInternalUniqueRecordIndexVersion getKeyIndex() {
		return this.keyIndex;
	}

	// CONCRETE REFERENCES

	@Override
	public IInternalConcreteReferenceVersion getConcreteReference(final int index) {
		// The index is a position in the owned-references list, and List.get throws when it is out
		// of range.
		return this.concreteReferences.get(index);
	}

	@Override
	public int getReferenceCount() {
		return this.concreteReferences.size();
	}

	@Override
	public String toString() {
		// Produces text such as "Partition 3 of Store S epoch 12", with the store name taken from
		// the base's metadata.
		final StringBuilder builder = new StringBuilder();
		builder
				.append("Partition ")
				.append(getPartitionId())
				.append(" of Store ")
				.append(getStoreMetadata().getName())
				.append(" epoch ")
				.append(getEpochId());
		return builder.toString();
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public void markAsDiscarded() {
		// Discarding cascades to the records and to every unique and secondary index. The key
		// index is covered because it is an element of uniqueIndexes. The owned references are not
		// touched here.
		this.records.markAsDiscarded();
		for(int i = 0; i < this.uniqueIndexes.length ; i++) {
			this.uniqueIndexes[i].markAsDiscarded();
		}
		for(int i = 0; i < this.secondaryIndexes.length ; i++) {
			this.secondaryIndexes[i].markAsDiscarded();
		}
	}

	@Override
	public void squash(final IInternalStorePartitionVersion versionBefore, Set<IInternalStorePartitionVersion> forcefullyDiscardedVersions) {
		// With no previous version, each sub-structure is squashed against null. Otherwise indexes
		// are paired by array position i, so the previous version must hold at least as many
		// indexes in the same order. The second argument passed down is always null.
		final IInternalRecordSetVersion recordsVersionBefore = versionBefore == null ? null : versionBefore.getRecords();
		this.records.squash(recordsVersionBefore, null);
		for(int i = 0; i < this.uniqueIndexes.length ; i++) {
			final IInternalUniqueRecordIndexVersion before = versionBefore == null ? null : versionBefore.getUniqueIndexes()[i];
			this.uniqueIndexes[i].squash(before, null);
		}
		for(int i = 0; i < this.secondaryIndexes.length ; i++) {
			final IInternalSecondaryRecordIndexVersion before = versionBefore == null ? null : versionBefore.getSecondaryIndexes()[i];
			this.secondaryIndexes[i].squash(before, null);
		}
	}

	@Override
	public void squashAllAfter() {
		// Same fan-out as squash: the records first, then each unique index, then each secondary
		// index.
		this.records.squashAllAfter();
		for(int i = 0; i < this.uniqueIndexes.length ; i++) {
			this.uniqueIndexes[i].squashAllAfter();
		}
		for(int i = 0; i < this.secondaryIndexes.length ; i++) {
			this.secondaryIndexes[i].squashAllAfter();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Builds a tree rooted at "StorePartition" tagged with the partition id. Its children are
		// added in this order: owned references, key index, the other unique indexes, secondary
		// indexes, and last the records.
		final IMemoryStatisticBuilder result = new DefaultMemoryStatistic.Builder()
				.withName("StorePartition")
				.withCreatorClasses(StorePartitionVersion.class)
				.withAttribute("partitionId", getPartitionId());

		// The OwnedReferences group appears only when the list is non-empty. Null entries are
		// skipped inside it.
		if (!this.concreteReferences.isEmpty()) {
			final IMemoryStatisticBuilder refB = new DefaultMemoryStatistic.Builder()
					.withName("OwnedReferences")
					.withCreatorClasses(this.getClass());
			for (IConcreteReferenceVersion ref : concreteReferences) {
				if (ref != null) {
					refB.withChild(ref.getMemoryStatistic());
				}
			}
			result.withChild(refB.build());
		}

		// The key index gets its own child renamed "KeyIndex", so the unique-index loop below
		// skips it by identity to avoid counting it twice.
		if (this.keyIndex != null) {
			result.withChild(this.keyIndex.getMemoryStatistic().setName("KeyIndex"));
		}

		// With 3 unique indexes and the key at position 0, UniqueIndices gets 2 children. With a
		// single unique index that is the key, the group is still added but is empty.
		if (this.uniqueIndexes.length > 0) {
			final IMemoryStatisticBuilder primB = new DefaultMemoryStatistic.Builder()
					.withName("UniqueIndices")
					.withCreatorClasses(this.getClass());
			for (IInternalUniqueRecordIndexVersion idx : uniqueIndexes) {
				if (idx != null) {
					if (idx != keyIndex) {
						primB.withChild(idx.getMemoryStatistic());
					}
				}
			}
			result.withChild(primB.build());
		}

		if (this.secondaryIndexes.length > 0) {
			final IMemoryStatisticBuilder secB = new DefaultMemoryStatistic.Builder()
					.withName("SecondaryIndices")
					.withCreatorClasses(this.getClass());
			for (IInternalSecondaryRecordIndexVersion secIdx : this.secondaryIndexes) {
				if (secIdx != null) {
					secB.withChild(secIdx.getMemoryStatistic());
				}
			}
			result.withChild(secB.build());
		}

		// The records statistic is always added, whatever the index and reference counts.
		result.withChild(this.records.getMemoryStatistic());

		return result.build();
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// The partition's own base is registered first, then those reachable through the records,
		// each unique index, each secondary index and each owned reference.
		baseConsumer.accept(this.base);
		this.records.registerUnderlyingBases(baseConsumer);
		Stream.of(this.uniqueIndexes)
				.forEach(v -> v.registerUnderlyingBases(baseConsumer));
		Stream.of(this.secondaryIndexes)
				.forEach(v -> v.registerUnderlyingBases(baseConsumer));
		this.concreteReferences
				.forEach(v -> v.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public StorePartitionVersion rewrite(final IEpoch newEpoch, final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// Update base.
		final StorePartitionBase newBase = rewriteContext.getRewrittenBase(base);
		final IInternalRecordSetVersion newRecords = rewriteContext.getRewrittenVersion(records);

		final IInternalUniqueRecordIndexVersion[] newUniqueIndexes = rewriteUniqueIndexes(newBase, rewriteContext);
		final IInternalSecondaryRecordIndexVersion[] newSecondaryIndexes = rewriteSecondaryIndexes(newBase, rewriteContext);
		final List<IInternalConcreteReferenceVersion> newConcreteReferences = rewriteReferences(newBase, rewriteContext);

		// Passing the key index position from the new base makes the constructor re-run every
		// epoch check against newEpoch.
		return new StorePartitionVersion(
				newEpoch,
				newBase,
				newRecords,
				newConcreteReferences,
				newUniqueIndexes,
				newSecondaryIndexes,
				newBase.getStoreInternals().getKeyIndexPosition());
	}

	/**
	 * The result has one entry per unique index in the new base's factory, ordered by the new
	 * positions.
	 */
	protected IInternalUniqueRecordIndexVersion[] rewriteUniqueIndexes(final StorePartitionBase newBase, final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// Compute link between old and new indices in case of dynamic index creation.
		final List<String> oldFieldNames = this.getStoreMetadata().getFieldNames();
		// Indexes are identified by the set of their field names, not by positions, so a field
		// reorder still matches. Old fields [id, price, qty] with positions {0,2} give {id, qty};
		// new fields [id, qty, price] with positions {0,1} give {id, qty}; the two match.
		final List<Set<String>> oldIndexFields =
				Stream.of(this.uniqueIndexes)
						.map(IUniqueRecordIndex::getFieldPositions)
						.map(fieldPositions -> IntStream.of(fieldPositions).mapToObj(oldFieldNames::get).collect(Collectors.toSet()))
						.collect(Collectors.toList());
		final List<String> newFieldNames = newBase.getMetadata().getFieldNames();
		final List<Set<String>> newIndexFields =
				newBase.getStoreInternals()
						.getUniqueIndexesFactory()
						.getFieldPositions()
						.stream()
						.map(fields -> IntStream.of(fields).mapToObj(newFieldNames::get).collect(Collectors.toSet()))
						.collect(Collectors.toList());

		// Update the unique indices.
		return StreamUtil.ofIndexes(newIndexFields)
				.mapToObj(newPos -> {
					// indexOf uses Set equality and returns the first match, or -1 when no old
					// index covers the same fields. In that case the context must already hold a
					// sub-version for this new position.
					final int oldPos = oldIndexFields.indexOf(newIndexFields.get(newPos));
					// The sub-version key is built from the new position, so a sub-version
					// registered for the new layout wins over the remapped old index.
					final DatastoreVersionKeys.UniqueIndexKey subVersionKey = new DatastoreVersionKeys.UniqueIndexKey(newPos);
					if (rewriteContext.hasSubVersion(this, subVersionKey)) {
						return (IInternalUniqueRecordIndexVersion) rewriteContext.getSubVersion(this, subVersionKey);
					} else {
						return rewriteContext.getRewrittenVersion(this.uniqueIndexes[oldPos]);
					}
				})
				.toArray(IInternalUniqueRecordIndexVersion[]::new);
	}

	/**
	 * Mirrors rewriteUniqueIndexes for secondary indexes, using the secondary factory's field
	 * positions and SecondaryIndexKey.
	 */
	protected IInternalSecondaryRecordIndexVersion[] rewriteSecondaryIndexes(final StorePartitionBase newBase, final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// Compute link between old and new indices in case of dynamic index creation.
		final List<String> oldFieldNames = this.getStoreMetadata().getFieldNames();
		final List<Set<String>> oldIndexFields =
				Stream.of(this.secondaryIndexes)
						.map(ISecondaryRecordIndex::getFieldPositions)
						.map(fieldPositions -> IntStream.of(fieldPositions).mapToObj(oldFieldNames::get).collect(Collectors.toSet()))
						.collect(Collectors.toList());
		final List<String> newFieldNames = newBase.getMetadata().getFieldNames();
		final List<Set<String>> newIndexFields =
				newBase.getStoreInternals()
						.getSecondaryIndexesFactory()
						.getFieldPositions()
						.stream()
						.map(fields -> IntStream.of(fields).mapToObj(newFieldNames::get).collect(Collectors.toSet()))
						.collect(Collectors.toList());

		// Update the secondary indices.
		return StreamUtil.ofIndexes(newIndexFields)
				.mapToObj(newPos -> {
					// A -1 result here likewise requires a sub-version under the new position,
					// since no old secondary index can be rewritten in its place.
					final int oldPos = oldIndexFields.indexOf(newIndexFields.get(newPos));
					final DatastoreVersionKeys.SecondaryIndexKey subVersionKey = new DatastoreVersionKeys.SecondaryIndexKey(newPos);
					if (rewriteContext.hasSubVersion(this, subVersionKey)) {
						return (IInternalSecondaryRecordIndexVersion) rewriteContext.getSubVersion(this, subVersionKey);
					} else {
						return rewriteContext.getRewrittenVersion(this.secondaryIndexes[oldPos]);
					}
				})
				.toArray(IInternalSecondaryRecordIndexVersion[]::new);
	}

	protected List<IInternalConcreteReferenceVersion> rewriteReferences(final StorePartitionBase newBase, final IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
		// Compute link between old and new references.
		final List<IReferenceMetadata> oldRefMetas = this.concreteReferences.stream().map(IConcreteReference::getMetadata).collect(Collectors.toList());
		final List<IReferenceMetadata> newRefMetas = newBase.getMetadata().getReferencesMetadata();
		final int[] newPosToOldPos = newRefMetas.stream()
				.mapToInt(oldRefMetas::indexOf)
				.toArray();

		return StreamUtil.ofIndexes(newRefMetas)
				.mapToObj(newRefPos -> {
					final int oldRefPos = newPosToOldPos[newRefPos];
					// The name is read from newBase.getReferences() at the same position as
					// newRefMetas, so both lists are expected to share one order. References are
					// keyed by name, not position.
					final String refName = newBase.getReferences().get(newRefPos).getMetadata().getName();
					final DatastoreVersionKeys.VersionReferenceKey subVersionKey = new DatastoreVersionKeys.VersionReferenceKey(refName);
					if (rewriteContext.hasSubVersion(this, subVersionKey)) {
						return (IInternalConcreteReferenceVersion) rewriteContext.getSubVersion(this, subVersionKey);
					} else {
						// Reached only when the context has no sub-version for the name, so
						// oldRefPos must point at an existing owned reference.
						return rewriteContext.getRewrittenVersion(this.concreteReferences.get(oldRefPos));
					}
				})
				.collect(Collectors.toList());
	}

	@Override
	public IInternalRecordSetVersion getRecords() {
		return records;
	}

	/**
	 * The internal array itself is returned. squash on a later version reads these arrays by
	 * position.
	 */
	@Override
	public IInternalUniqueRecordIndexVersion[] getUniqueIndexes() {
		return uniqueIndexes;
	}

	@Override
	public IInternalSecondaryRecordIndexVersion[] getSecondaryIndexes() {
		return secondaryIndexes;
	}
}
