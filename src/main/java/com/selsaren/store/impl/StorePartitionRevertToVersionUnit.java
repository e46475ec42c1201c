/*
 * Reverts the partition's records to a target version supplied as RevertToVersion data, by calling
 * revertToVersion on the transaction's record set.
 */
package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;

import java.util.Optional;

/**
 * Worker unit for handling the "revert to version" action.
 */
public class StorePartitionRevertToVersionUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {
    /**
     * Null means nothing has been consumed yet, while an empty Optional is an accepted payload.
     */
    protected Optional<IRecordSetVersion> targetVersion;

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        // An empty Optional is passed on as a null version.
        final IRecordSetVersion rawVersion = targetVersion.orElse(null);
        target.getRecords().revertToVersion(rawVersion, target);
    }

    @Override
    public void onWorkerException(Throwable ex) {
        // Nothing to do
    }

    @Override
    protected boolean doConsume(Object data, WorkType type) {
        // Only the first RevertToVersion payload is taken; any later payload returns false.
        if (type == WorkType.RevertToVersion && targetVersion == null) {
            this.targetVersion = (Optional<IRecordSetVersion>) data;
            return true;
        }
        return false;
    }
}
