/*
 * Answers reference queries for one epoch by delegating each call to the base shared with its
 * transaction and multi-version owner, which holds the metadata, the partition ids, the target
 * index position and the owner-to-target mapping column. Calls that receive a target partition
 * first resolve the unique index at the base's stored position through getTargetIndex, then hand
 * that index to the base. The class adds no fields, so concrete subclasses supply only the base,
 * transaction and version types and the remaining interface methods.
 */
package com.selsaren.store.ref.impl;

import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ReferenceStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Abstract class implementing some common methods of IInternalConcreteReferenceVersion.
 *
 * @param <B> The type of the base.
 * @param <T> The type of the transaction.
 * @param <V> The type of the version.
 *
 */
public abstract class AConcreteReferenceVersion<
	B extends AConcreteReferenceBase,
	T extends AConcreteReferenceTransaction<B>,
	V extends ABasedVersion<V, B, T>
> extends ABasedVersion<V, B, T> implements IInternalConcreteReferenceVersion {

	/**
	 * Constructor.
	 *
	 * @param epoch the epoch in which the version is created
	 * @param base  the base of the version being created
	 */
	protected AConcreteReferenceVersion(final IEpoch epoch, final B base) throws NullPointerException {
		super(epoch, base);
	}

	@Override
	public IReferenceMetadata getMetadata() {
		return base.getMetadata();
	}

	@Override
	public int getOwnerPartitionId() {
		return base.getOwnerPartitionId();
	}

	@Override
	public int getTargetPartitionId() {
		return base.getTargetPartitionId();
	}

	/**
	 * Picks the target partition's unique index by the position the base stored, so the partition
	 * passed in must be the reference's target partition; the check runs only when assertions are
	 * enabled.
	 */
	@Override
	public IUniqueRecordIndex getTargetIndex(final IStorePartitionView targetPartition) {
		assert IConcreteReference.isCorrectTargetPartition(this, targetPartition);
		return targetPartition.getUniqueIndexes()[this.base.getTargetIndexPosition()];
	}

	@Override
	public int getReferencedRow(final IStorePartitionView targetPartition, final int row) {
		return this.base.getReferencedRow(getTargetIndex(targetPartition), row);
	}

	@Override
	public void fetchReferencedRow(final IStorePartitionView targetPartition, final int row, final Supplier<IBitmap> result) {
		this.base.fetchReferencedRow(getTargetIndex(targetPartition), row, result);
	}

	@Override
	public IBitmap getOuterReferencingRows(final IStorePartitionView ownerPartition, final IStorePartitionView targetPartition, final IBitmap targetRows) {
		final IUniqueRecordIndex targetIndex = getTargetIndex(targetPartition);
		final IRecordSetView records = ownerPartition.getRecords();
		// A non-null, non-empty bitmap restricts the search to those target rows; null or empty
		// goes to the overload that takes no rows, so an empty bitmap is not treated as an empty
		// result here.
		if (targetRows != null && !targetRows.isEmpty()) {
			return this.base.getBatchOuterReferencingRows(records, targetRows, targetIndex);
		}
		return this.base.getBatchOuterReferencingRows(records, targetIndex);
	}

	@Override
	public void transferReferencedRows(final IStorePartitionView targetPartition, final int[] owningRows, final int[] referencedRows, final int numRows) {
		final IUniqueRecordIndex targetIndex = getTargetIndex(targetPartition);
		this.base.transferReferencedRows(targetIndex, owningRows, referencedRows, numRows);
	}

	/**
	 * Reports only this version's base, the single object the version depends on.
	 */
	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Limits the statistic to the used part of the mapping, from 0 up to mappingSize rather
		// than its whole capacity.
		final int limit = this.base.mappingSize;
		final IMemoryStatistic mappingStat = this.base.mapping.getMemoryStatisticWithLimit(0, limit);

		final IReferenceMetadata metadata = getMetadata();
		// Nests the mapping statistic under a "Reference" node tagged with the reference id, its
		// name and both store names and partition ids.
		return new ReferenceStatistic.Builder()
				.withChild(mappingStat.setName("Mapping"))
				.withName("Reference")
				.withCreatorClasses(this.getClass())
				.withAttribute("referenceId", this.base.instanceId)
				.withAttribute("referenceName", metadata.getName())
				.withAttribute("fromStoreName", metadata.getOwnerStoreName())
				.withAttribute("fromStorePartitionId", getOwnerPartitionId())
				.withAttribute("toStoreName", metadata.getTargetStoreName())
				.withAttribute("toStorePartitionId", getTargetPartitionId())
				.withAttribute("class", this.getClass().getSimpleName())
				.build();
	}

	@Override
	public String toString() {
		// Gives, for example, "NoIndexConcreteReferenceVersion(<epoch>) [reference=<metadata>]"
		// for the no-index subclass.
		return this.getClass().getSimpleName() + "(" + getEpoch().toHumanString() + ") [reference=" + getMetadata() + "]";
	}

}
