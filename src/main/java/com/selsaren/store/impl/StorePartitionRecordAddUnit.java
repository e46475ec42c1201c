/*
 * Applies a batch of records as additions to a partition transaction, one addRecord call each in
 * batch order, forwarding the partition update to every call.
 */
package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.record.IRecordReader;

/**
 * Worker unit for handling the "add records" action.
 */
public class StorePartitionRecordAddUnit extends AStorePartitionRecordUnit<IRecordReader> {

    public StorePartitionRecordAddUnit(int batchSize) {
        super(IStorePartitionWorkUnit.WorkType.Add, batchSize, IRecordReader.class);
    }

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        // Only the first getLength() slots are visited, so with a length of 3 only slots 0 to 2
        // are read and cleared.
        final int size = batch.getLength();
        for (int i = 0; i < size; i++) {
            target.addRecord(batch.elements[i], storePartitionUpdate);
            // Release the reference once processed
            batch.elements[i] = null;
        }
    }
}
