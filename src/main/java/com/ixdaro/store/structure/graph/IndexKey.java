package com.ixdaro.store.structure.graph;

import java.util.Set;

import lombok.Value;

/**
 * The key of an index node in a datastore structure. An index is identified by its store and the
 * set of its fields, whatever their order.
 */
@Value
public class IndexKey implements IStructureKey {
    /**
     * Name of the store of the index.
     */
    String store;
    /**
     * Names of the indexed fields.
     */
    Set<String> fields;

    public IndexKey(String store, Set<String> fields) {
        this.store = store;
        this.fields = fields;
    }
}
