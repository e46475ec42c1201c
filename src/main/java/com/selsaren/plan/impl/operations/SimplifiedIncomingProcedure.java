/*
 * Incoming procedure for references whose target fields are all key fields of the target
 * partition. In this case an update cannot change the reference coordinate, so each update pushes
 * that coordinate only once. All other events, batching and flushing work as in IncomingProcedure.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.ref.IConcreteReferenceTransaction;

import java.util.concurrent.CountedCompleter;

/**
 * Incoming procedure for references whose target fields are all key fields of the target store:
 * an updated record keeps its reference coordinate.
 */
class SimplifiedIncomingProcedure extends IncomingProcedure {

	/** serialVersionUID */
	private static final long serialVersionUID = 51000L;

	public SimplifiedIncomingProcedure(IStorePartitionTransaction ownerTransaction,
			IMultiVersionStorePartition targetPartition, IConcreteReferenceTransaction concreteReference,
			UpdateIncomingReferencesOperation.Consumer consumer, CountedCompleter<?> parent, IMultiVersionStorePartition droppedPartition) {
		super(ownerTransaction, targetPartition, concreteReference, consumer, parent, droppedPartition);
		// Checks that the target field names are all key field names. The check runs only when
		// assertions are enabled.
		assert targetPartition.getMetadata().getStoreFormat().getKeyFieldNames().containsAll(
					concreteReference.getMetadata().getTargetFieldNames());
	}
	
	/**
	 * Unlike the parent, the deleted row is never read or compared. The key fields match on both
	 * sides, so one read of addedRow gives the coordinate, and it is queued exactly once.
	 */
	@Override
	public void recordUpdated(int deletedRow, int addedRow) {
		final int[] targetKeys = this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(addedRow, this.targetFields);
		triggerUpdate(targetKeys);
	}

}
