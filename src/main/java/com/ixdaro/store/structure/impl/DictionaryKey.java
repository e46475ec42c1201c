package com.ixdaro.store.structure.impl;

import com.ixdaro.store.structure.graph.IStructureKey;

import lombok.Value;

/**
 * The key of a dictionary node in a datastore structure, identified by a generated id.
 */
@Value
public class DictionaryKey implements IStructureKey {
    /**
     * Id of the dictionary.
     */
    int id;

    public DictionaryKey(int id) {
        this.id = id;
    }
}
