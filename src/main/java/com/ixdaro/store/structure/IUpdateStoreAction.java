package com.ixdaro.store.structure;

import com.selsaren.store.IStoreMetadata;

import java.util.function.Supplier;

/**
 * Update one store.
 *
 */
public interface IUpdateStoreAction extends IUpdateAction {

    /**
     * Returns the name of the store to update.
     *
     * @return the name of the store
     */
    String getStoreName();

    /**
     * Returns the {@link IStoreMetadata} of the store to update.
     *
     * @return the {@link IStoreMetadata}
     */
    Supplier<IStoreMetadata> getStoreMetadata();
}
