package com.ixdaro.store.structure.graph;

import com.ixdaro.database.api.schema.StoreField;

import lombok.Value;

/**
 * The key of a field node in a datastore structure.
 */
@Value
public class FieldKey implements IStructureKey {
    /**
     * Name of the store of the field.
     */
    String store;
    /**
     * Name of the field.
     */
    String name;

    public FieldKey(String store, String name) {
        this.store = store;
        this.name = name;
    }

    /**
     * @return the field of the store that this key stands for
     */
    public StoreField toStoreField() {
        return new StoreField(this.store, this.name);
    }
}
