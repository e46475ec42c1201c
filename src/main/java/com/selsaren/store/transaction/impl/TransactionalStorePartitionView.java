/*
 * Exposes one store partition inside a datastore view. Reads go to the partition's open
 * transaction when there is one, and to its most recent version otherwise. Each concrete reference
 * is resolved on every call. It is bound to a transaction when either this partition or the
 * reference's target partition in the view is transactional. Otherwise it is wrapped so that it
 * reads the reference's most recent version.
 */
package com.selsaren.store.transaction.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.ADelegateStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.List;
import java.util.function.Supplier;

/**
 * A partition view that attaches its concrete references to the transaction present in its partition.
 *
 */
public class TransactionalStorePartitionView extends ADelegateStorePartitionView {

	/** The parent datastore view */
	protected final IDatastoreView view;

	/** The underlying partition */
	protected final IMultiVersionStorePartition partition;

	/** <code>true</code> if the underlying partition has a transaction */
	protected final boolean isTransaction;

	/**
	 * Constructor.
	 *
	 * @param view parent datastore
	 * @param partition the underlying partition
	 */
	public TransactionalStorePartitionView(IDatastoreView view, IMultiVersionStorePartition partition) {
		// The delegate is the partition's transaction when one exists, otherwise its most recent
		// version.
		super(partition.getTransaction() != null ? partition.getTransaction() : partition.getMostRecentVersion());
		this.view = view;
		// This flag is captured once at construction, while getRecords re-reads getTransaction on
		// each call. The two can disagree if a transaction starts or ends after this view is
		// built.
		this.isTransaction = partition.getTransaction() != null;
		this.partition = partition;
	}

	@Override
	public IStoreMetadata getStoreMetadata() {
		return partition.getMetadata();
	}

	@Override
	public IConcreteReference getConcreteReference(int index) {
		IMultiVersionConcreteReference mvRef = partition.getConcreteReferences().get(index);
		if (isTransaction) {
			// A transactional owner partition always uses the transaction version of the
			// reference, created on demand.
			return mvRef.getOrCreateTransaction();
		}

		// For a non-transactional owner, the target partition is looked up in the parent view by
		// target store name and target partition id.
		IStorePartitionView targetPartition = view.getPartition(mvRef.getMetadata().getTargetStoreName(), mvRef.getTargetPartitionId());
		if (targetPartition instanceof IStorePartitionTransaction) {
			// If that target is a transaction, the reference's transaction version is used as
			// well, even though the owner itself is not transactional.
			return mvRef.getOrCreateTransaction();
		} else {
			// When neither side is transactional, a new wrapper over the reference's current most
			// recent version is built on each call.
			return new TransactionalConcreteReference(mvRef);
		}
	}

	@Override
	public IRecordSetView getRecords() {
		IStorePartitionTransaction partitionTx = partition.getTransaction();
		return partitionTx == null ?
				partition.getMostRecentVersion().getRecords(): partitionTx.getRecords();
	}

	@Override
	public String toString() {
		return "TransactionalStorePartitionView [underlying=" + underlying + "]";
	}

	/**
	 * Read-only adapter that forwards every IConcreteReference call to one fixed reference
	 * version.
	 */
	protected class TransactionalConcreteReference implements IConcreteReference {

		/** The underlying multiversion reference. */
		protected final IMultiVersionConcreteReference mvRef;

		/** The underlying concrete reference. */
		protected final IConcreteReferenceVersion underlyingRef;

		public TransactionalConcreteReference(IMultiVersionConcreteReference mvRef) {
			this.mvRef = mvRef;
			// The version is taken once here, so versions of mvRef published later are never seen
			// through this wrapper.
			this.underlyingRef =  mvRef.getMostRecentVersion();
		}

		@Override
		public IReferenceMetadata getMetadata() {
			return underlyingRef.getMetadata();
		}

		@Override
		public int getOwnerPartitionId() {
			return underlyingRef.getOwnerPartitionId();
		}

		@Override
		public int getTargetPartitionId() {
			return underlyingRef.getTargetPartitionId();
		}

		@Override
		public int getReferencedRow(IStorePartitionView targetPartition, int row) {
			return underlyingRef.getReferencedRow(targetPartition, row);
		}

		@Override
		public void fetchReferencedRow(IStorePartitionView targetPartition, int row,
				Supplier<IBitmap> result) {
			underlyingRef.fetchReferencedRow(targetPartition, row, result);
		}

		@Override
		public void transferReferencedRows(IStorePartitionView targetPartition, int[] owningRows,
				int[] referencedRows, int numRows) {
			underlyingRef.transferReferencedRows(targetPartition, owningRows, referencedRows, numRows);
		}

		@Override
		public IBitmap getReferencingRows(IStorePartitionView ownerPartition, List<int[]> targetPoints) {
			return underlyingRef.getReferencingRows(ownerPartition, targetPoints);
		}

		@Override
		public IBitmap getOuterReferencingRows(IStorePartitionView ownerPartition,
				IStorePartitionView targetPartition, IBitmap targetRows) {
			return underlyingRef.getOuterReferencingRows(ownerPartition, targetPartition, targetRows);
		}

		@Override
		public IUniqueRecordIndex getTargetIndex(IStorePartitionView targetPartition) {
			return underlyingRef.getTargetIndex(targetPartition);
		}

	}
}
