package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;

import gnu.trove.set.TIntSet;

/**
 * Singleton partition selector that skips no partition: it runs on all available partitions.
 */
public class SkipNonePartitionSelector implements IPartitionSelector {
    
    public static final SkipNonePartitionSelector INSTANCE = new SkipNonePartitionSelector();

    protected SkipNonePartitionSelector() {
    }
    
    /**
     * Returns the given set itself, not a copy. The parameters are ignored.
     */
    @Override
    public TIntSet getPartitionsToRunOn(final TIntSet availablePartitions, final Object[] parameters) {
        return availablePartitions;
    }

}
