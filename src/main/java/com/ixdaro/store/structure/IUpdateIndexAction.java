package com.ixdaro.store.structure;

import com.ixdaro.store.structure.graph.IndexKey;

/**
 * Update one index.
 *
 */
public interface IUpdateIndexAction extends IUpdateStoreAction {

    /**
     * Return the {@link IndexKey} of the index to update.
     *
     * @return the {@link IndexKey} of the index to update
     */
    IndexKey getIndexKey();

    @Override
    default String getStoreName() {
        // By default the store name comes from the index key, so the two cannot disagree.
        return getIndexKey().getStore();
    }
}
