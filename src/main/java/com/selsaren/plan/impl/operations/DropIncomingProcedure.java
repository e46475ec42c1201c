/*
 * Scans every record in the most recent version of a dropped partition and builds one key per
 * record from the reference's target fields. It collects these keys into batches of BATCH_SIZE.
 * For each batch it asks the reference which rows of the owner transaction point at those keys,
 * and it passes any non-null bitmap to the consumer.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.ref.IConcreteReferenceTransaction;

import java.util.ArrayList;
import java.util.concurrent.CountedCompleter;

class DropIncomingProcedure extends CancellableCountedCompleter<Void>{
	private static final long serialVersionUID = 51000L;
	protected static final int BATCH_SIZE = 1024;
	protected final IStorePartitionTransaction ownerTransaction;
	protected final IConcreteReferenceTransaction reference;
	protected final UpdateIncomingReferencesOperation.Consumer consumer;
	/**
	 * Keys waiting to be looked up. The list is cleared after each lookup, so it never holds more
	 * than BATCH_SIZE keys.
	 */
	protected final ArrayList<int[]> updatedTargetKeys = new ArrayList<>(BATCH_SIZE);
	protected final IMultiVersionStorePartition droppedPartition;
	protected final int[] targetFields;

	public DropIncomingProcedure(
			IStorePartitionTransaction ownerTransaction,
			IConcreteReferenceTransaction concreteReference,
			UpdateIncomingReferencesOperation.Consumer consumer,
			CountedCompleter<?> parent,
			IMultiVersionStorePartition droppedPartition) {
		super(parent);
		this.ownerTransaction = ownerTransaction;
		this.reference = concreteReference;
		this.consumer = consumer;
		this.droppedPartition = droppedPartition;
		this.targetFields = this.reference.getMetadata().getTargetFieldPositions();
	}

	protected void triggerUpdate(int[] targetRecord) {
		this.updatedTargetKeys.add(targetRecord);
		// Example: with 2500 records, two lookups of 1024 keys run during the scan, and
		// computeSafely then flushes the remaining 452.
		if (this.updatedTargetKeys.size() >= BATCH_SIZE) {
			triggerUpdate();
		}
	}

	protected void triggerUpdate() {
		if (!this.updatedTargetKeys.isEmpty()) {
			IBitmap rows = this.reference.getReferencingRows(this.ownerTransaction, this.updatedTargetKeys);
			// A null result means no batch rows need updating, so the consumer is skipped.
			if (rows != null) {
				this.consumer.updateReference(rows);
			}
			this.updatedTargetKeys.clear();
		}
	}

	@Override
	public void computeSafely() {
		final int numFields = this.targetFields.length;
		this.droppedPartition.getMostRecentVersion().getRecords().scan((targetRow, record) -> {
			// A new array is made for each record because the list keeps a reference to it until
			// the next flush. Reusing one array would overwrite keys that are still waiting.
			final int [] point = new int[numFields];
			for (int i = 0; i < numFields; i++) {
				point[i] = record.readInt(this.targetFields[i]);
			}
			triggerUpdate(point);
			return true;
		});
		// Flushes the final partial batch. When the buffer is empty it does nothing.
		triggerUpdate();
	}
}
