package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.IInternalDatastoreStructure.IndexType;

import lombok.Value;

/**
 * The edge from a store, or a reference, to one of its indexes in a datastore structure: the type of
 * the index, and whether it is the index of the key fields of the store.
 */
@Value
public class StoreIndexType {
    /**
     * Type of the index.
     */
    IndexType type;
    /**
     * Whether the index is the one of the key fields of the store.
     */
    boolean key;

    private StoreIndexType(IndexType type, boolean key) {
        this.type = type;
        this.key = key;
    }

    /**
     * @return the edge to the unique index of the key fields of a store
     */
    public static StoreIndexType key() {
        return new StoreIndexType(IndexType.UNIQUE, true);
    }

    /**
     * @return the edge to a unique index
     */
    public static StoreIndexType unique() {
        return new StoreIndexType(IndexType.UNIQUE, false);
    }

    /**
     * @return the edge to a secondary index
     */
    public static StoreIndexType secondary() {
        return new StoreIndexType(IndexType.SECONDARY, false);
    }
}
