package com.selsaren.plan.impl.operations;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.ref.IConcreteReferenceTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountedCompleter;

/**
 * Incremental IStorePartitionUpdate procedure which updates an
 * {@link UpdateIncomingReferencesOperation.Consumer} when target partition has been modified.
 */
class IncomingProcedure extends AIncomingProcedure<UpdateIncomingReferencesOperation.Consumer> implements IStorePartitionUpdate.IProcedure {

	/** serialVersionUID */
	private static final long serialVersionUID = 51000L;
    
	/**
	 * Size of updated keys list buffer
	 */
	protected static final int BATCH_SIZE = 1024;

	/** The target partition modifications to process. */
	protected final ArrayList<int[]> updatedTargetKeys = new ArrayList<int[]>(BATCH_SIZE);
	/** Optional dropped partition whose content must also be considered. */
	protected final IMultiVersionStorePartition  droppedPartition;

	/** Positions of target fields of the reference. */
	protected final int[] targetFields;

	/**
	 * Default constructor.
	 * 
	 * @param ownerTransaction
	 *            Owner transaction of the update.
	 * @param targetPartition
	 *            Target partition of the reference.
	 * @param concreteReference
	 *            Concreteized reference to update.
	 * @param consumer
	 *            Consumer of the bitmap.
	 * @param parent
	 *            Task parent.
	 * @param deletedPartition
	 *            Dropped partition content to consider.
	 */
	public IncomingProcedure(
			final IStorePartitionTransaction ownerTransaction,
			final IMultiVersionStorePartition targetPartition,
			final IConcreteReferenceTransaction concreteReference,
			final UpdateIncomingReferencesOperation.Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition deletedPartition) {
		super(ownerTransaction, targetPartition, concreteReference, consumer, parent);

		this.droppedPartition = deletedPartition;
		// The target field positions are read once here. Every coordinate pushed by this
		// procedure, including those built from the dropped partition, follows this length and
		// order.
		this.targetFields = reference.getMetadata().getTargetFieldPositions();
	}

	@Override
	public void recordAdded(final int targetRow) {
		// Get updated target coordinate, and push it
		final int[] targetKeys = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(targetRow, targetFields);
		triggerUpdate(targetKeys);
	}

	@Override
	public void recordDeleted(final int targetRow) {
		// Get deleted target coordinate, and push it
		final int[] targetKeys = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(targetRow, targetFields);
		triggerUpdate(targetKeys);
	}

	@Override
	public void recordUpdated(final int deletedRow, final int addedRow) {
		// Get updated target coordinate
		final int[] updedTargetKeys = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(addedRow, targetFields);
		
		// If deleted and added are the same row, push the coordinate once
		if (deletedRow == addedRow) {
			triggerUpdate(updedTargetKeys);
			return;
		}
		
		// Otherwise, push the deleted coordinate too if it differs from the added one
		final int[] deletedTargetKeys = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(deletedRow, targetFields);
		// Arrays.equals compares the coordinates field by field. When an update kept the reference
		// coordinate, only the added one is pushed. When it changed, rows that referenced the old
		// coordinate are resolved too.
		final boolean sameReferenceFields = Arrays.equals(updedTargetKeys, deletedTargetKeys);
		if (!sameReferenceFields) {
			triggerUpdate(deletedTargetKeys);
		}
		triggerUpdate(updedTargetKeys);
	}

	/**
	 * Push a target partition modification
	 * 
	 * @param record Updated record.
	 */
	protected void triggerUpdate(final int[] record) {
		updatedTargetKeys.add(record);
		// Flush as soon as the buffer holds BATCH_SIZE coordinates, for example 1024, so each
		// referencing-row lookup gets at most that many keys.
		if (updatedTargetKeys.size() >= BATCH_SIZE) {
			triggerUpdate();
		}
	}

	/**
	 * Resolves the buffered modified target keys into modified references.
	 */
	protected void triggerUpdate() {
		if (!updatedTargetKeys.isEmpty()) {
			// A null result skips the consumer. The buffer is cleared in both cases, so a
			// coordinate is never resolved twice.
			final IBitmap rows = reference.getReferencingRows(ownerTransaction, updatedTargetKeys);
			if (rows != null) {
				consumer.updateReference(rows);
			}
			updatedTargetKeys.clear();
		}
	}

	@Override
	public void complete() {
		// Process last batch
		triggerUpdate();
	}
	
	@Override
	public void computeSafely() {
		if (droppedPartition != null) {
			final int numFields = this.targetFields.length;
			// Every record of the dropped partition's most recent version is pushed as a
			// coordinate before the transaction impact is replayed. Both sources share the same
			// buffer and batching.
			droppedPartition.getMostRecentVersion().getRecords().scan((r,record) -> {
				final int[] point = new int[numFields];
				for (int i = 0; i < numFields; ++i) {
					point[i] = record.readInt(this.targetFields[i]);
				}
				triggerUpdate(point);
				return true;
			});
		}
		
		// Apply as incremental update
		final IStorePartitionUpdate transactionImpact = getTransactionImpact();
		// Without a target transaction, complete() is called directly, so coordinates buffered
		// from the dropped partition are still flushed.
		if (transactionImpact != null) {
			transactionImpact.execute(this);
		} else {
			// No transaction on the target partition: flush what is pending
			complete();
		}
	}

	/**
	 * Returns the active transaction on the target partition, represented by incremental impact.
	 * 
	 * @return target partition transaction impact
	 */
	protected IStorePartitionUpdate getTransactionImpact() {
		// Returns null when the target partition has no active transaction.
		final IStorePartitionTransaction transaction = targetPartition.getTransaction();
		if (transaction != null) {
			return transaction.getImpact();
		}
		return null;
	}
}
