/*
 * Runs each compiled query of a batch against this partition and deletes every row its cursor
 * yields through the transaction's deleteWhere. Queries are handled one at a time in batch order.
 */
package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;

/**
 * Worker unit for handling the "remove where" action.
 */
public class StorePartitionRemoveWhereUnit extends AStorePartitionRecordUnit<ICompiledQuery>
        implements IStorePartitionWorkUnit {

    public StorePartitionRemoveWhereUnit(int batchSize) {
        super(WorkType.RemoveWhere, batchSize, ICompiledQuery.class);
    }

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        final int length = this.batch.getLength();
        for (int i = 0; i < length; i++) {
            final ICompiledQuery cq = this.batch.elements[i];
            // Try-with-resources closes each cursor even when deleteWhere throws. Unlike the add
            // and remove units, the batch slots are not cleared afterwards.
            try (final ICursor result = cq.runOnPartition(target.getContext(), target.getPartitionId())) {
                target.deleteWhere(result, storePartitionUpdate);
            }
        }
    }

}
