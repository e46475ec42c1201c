/*
 * Deletes each record of a batch from a partition transaction in batch order, forwarding the
 * partition update so it can observe each deletion.
 */
package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.record.IRecordReader;

/**
 * Worker unit for handling the "remove records" action.
 */
public class StorePartitionRecordRemoveUnit extends AStorePartitionRecordUnit<IRecordReader> {

    public StorePartitionRecordRemoveUnit(int batchSize) {
        super(IStorePartitionWorkUnit.WorkType.Remove, batchSize, IRecordReader.class);
    }

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        // The length is read once before the loop, and each slot is nulled right after its
        // deleteRecord call returns.
        final int length = this.batch.getLength();
        for (int i = 0; i < length; i++) {
            target.deleteRecord(this.batch.elements[i], storePartitionUpdate);
            // Release the reference once processed
            this.batch.elements[i] = null;
        }
    }
}
