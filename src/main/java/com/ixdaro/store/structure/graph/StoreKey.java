package com.ixdaro.store.structure.graph;

import lombok.Value;

/**
 * The key of a store node in a datastore structure.
 */
@Value
public class StoreKey implements IStructureKey {
    /**
     * Name of the store.
     */
    String name;

    public StoreKey(String name) {
        this.name = name;
    }
}
