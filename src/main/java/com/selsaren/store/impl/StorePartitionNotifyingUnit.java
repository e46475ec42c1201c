/*
 * Holds one CountedCompleter received as Notifies data and, when run, asks the partition
 * transaction for a non-blocking flush. Only if that first flush returns true is the flush
 * repeated with the completer passed in. Afterwards the completer is signalled with tryComplete. A
 * worker failure completes the completer exceptionally instead.
 */
package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;

import java.util.concurrent.CountedCompleter;

/**
 * Worker unit for handling notify actions.
 */
public class StorePartitionNotifyingUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {
    /**
     * Stays null until doConsume accepts a Notifies payload; it is volatile because another thread
     * may report a failure.
     */
    protected volatile CountedCompleter<?> completer;

    @Override
    public void onWorkerException(Throwable ex) {
        if (completer != null) {
            completer.completeExceptionally(ex);
        }
    }

    @Override
    protected boolean doConsume(Object data, WorkType type) {
        // Only the first Notifies payload is kept; a second one, or any other work type, returns
        // false and is left unconsumed.
        if (type == WorkType.Notifies && completer == null) {
            this.completer = (CountedCompleter<?>) data;
            return true;
        }
        return false;
    }

    @Override
    public void run(IStorePartitionTransaction target, IStorePartitionUpdate storePartitionUpdate) {
        if (target.flushPartitionNonBlocking(null)) {
            target.flushPartitionNonBlocking(completer);
        }
        // The completer is signalled whatever the two flush calls returned.
        completer.tryComplete();
    }
}
