package com.selsaren.store.ref.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.index.impl.RecordIndexUtil;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.function.Supplier;

/**
 * Transaction of a {@link AConcreteReferenceBase concrete reference}.
 */
public abstract class AConcreteReferenceTransaction<B extends AConcreteReferenceBase> implements IConcreteReferenceTransaction {

	/** The base before the transaction */
	protected final B previousBase;

	/** The internals of the reference, read to check the <b>current</b> state. */
	protected volatile B base;

	/** The size of the mapping on transaction creation. */
	protected final int previousMappingSize;

	/**
	 * Creates a transaction with the specified base.
	 *
	 * @param base {@link AConcreteReferenceBase base} of the concrete reference. It will be modified during the
	 *          transaction.
	 */
	protected AConcreteReferenceTransaction(B base) {
		this.base = base;
		// Both fields start on the same object. previousBase keeps pointing at it even after
		// updateBase, and rollback then restores the size on that original base.
		this.previousBase = this.base;
		// This size is captured at creation so rollback can discard rows mapped during the
		// transaction.
		this.previousMappingSize = base.mappingSize;
	}

	/**
	 * Replaces the builtin base of the transaction.
	 */
	public void updateBase(B newBase) {
		// The replacement does not change previousBase or previousMappingSize.
		this.base = newBase;
	}

	/**
	 * {@inheritDoc}<br>
	 * The {@link #base internal base} of the reference is used.
	 *
	 * @return The {@link IReferenceMetadata metadata} of the reference.
	 */
	@Override
	public IReferenceMetadata getMetadata() {
		return this.base.getMetadata();
	}

	/**
	 * {@inheritDoc}<br>
	 * The {@link #base internal base} of the reference is used.
	 */
	@Override
	public int getOwnerPartitionId() {
		return this.base.getOwnerPartitionId();
	}

	/**
	 * {@inheritDoc}<br>
	 * The {@link #base internal base} of the reference is used.
	 */
	@Override
	public int getTargetPartitionId() {
		return this.base.getTargetPartitionId();
	}

	@Override
	public IUniqueRecordIndex getTargetIndex(IStorePartitionView targetPartition) {
		assert IConcreteReference.isCorrectTargetPartition(this, targetPartition);
		return targetPartition.getUniqueIndexes()[this.base.getTargetIndexPosition()];
	}

	/**
	 * {@inheritDoc}<br>
	 * The entries are already updated during the transaction since the base is updated on each owner update.
	 */
	@Override
	public int getReferencedRow(final IStorePartitionView targetPartition, final int ownerRow) {
		final IUniqueRecordIndex index = this.getTargetIndex(targetPartition);
		return this.base.getReferencedRow(index, ownerRow);
	}

	/**
	 * {@inheritDoc}<br>
	 * The entries are already updated during the transaction since the base is updated on each owner update.
	 */
	@Override
	public void fetchReferencedRow(
			final IStorePartitionView targetPartition,
			final int ownerRow,
			Supplier<IBitmap> result) {
		final IUniqueRecordIndex index = this.getTargetIndex(targetPartition);
		this.base.fetchReferencedRow(index, ownerRow, result);
	}

	/**
	 * {@inheritDoc}<br>
	 * The entries are already updated during the transaction since the base is updated on each owner update.
	 */
	@Override
	public IBitmap getOuterReferencingRows(
			final IStorePartitionView ownerPartition,
			final IStorePartitionView targetPartition,
			final IBitmap targetRows) {
		assert IConcreteReference.isCorrectOwnerPartition(this, ownerPartition);
		final IUniqueRecordIndex index = this.getTargetIndex(targetPartition);
		final IRecordSetView records = ownerPartition.getRecords();

		// A null or empty targetRows selects only owner rows without a reference.
		return targetRows == null || targetRows.isEmpty()
				? this.base.getBatchOuterReferencingRows(records, index)
				: this.base.getBatchOuterReferencingRows(records, targetRows, index);
	}

	/** {@inheritDoc} */
	@Override
	public void transferReferencedRows(
			final IStorePartitionView targetPartition,
			final int[] points,
			final int[] targetPointsBuffer,
			final int numRows) {
		final IUniqueRecordIndex index = this.getTargetIndex(targetPartition);
		this.base.transferReferencedRows(index, points, targetPointsBuffer, numRows);
	}

	/**
	 * This is the only point in the transaction where the base is written into.
	 */
	@Override
	public void ownerUpdated(final IRecordReader data, final int row) {
		// The point is read in index order, mapped to a key through the target dictionary, then
		// written into the shared base. Readers of that base see the write before commit.
		final int[] point = RecordIndexUtil.createBuffer(data, this.base.ownerFieldsToRead);
		final int ref = this.base.mapper.applyAsInt(point);
		this.base.mapRow(row, ref);
	}

	@Override
	public boolean isEmpty() {
		// A transaction always reports that it has content to commit.
		return false;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Nothing to do, already done on the fly.
	}

	@Override
	public void commit(IEpoch epoch) {
		// Nothing to do, already done on the fly.
	}

	@Override
	public void rollback() {
		// Only the size is restored. Rows mapped beyond it become unreachable through the
		// mappingSize checks. After base is set to null, any further call on this transaction that
		// reads the base throws NullPointerException.
		this.previousBase.mappingSize = this.previousMappingSize;
		this.base = null;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [reference=" + this.getMetadata() + "]";
	}

	/** @return the actual content of the base */
	public B getBase() {
		return this.base;
	}
}
