package com.ixdaro.store.structure.graph;

import lombok.Value;

/**
 * The key of reference node in a datastore structure.<br/>
 * <b>Warning!</b> The reference name is not a sufficient identifier as reference may share the same name if they have
 * different owner store.
 *
 */
@Value
public class ReferenceKey implements IStructureKey {
    /**
     * Name of the reference.
     */
    String name;
    /**
     * Name of the owner store.
     */
    String ownerStoreName;

    public ReferenceKey(String name, String ownerStoreName) {
        this.name = name;
        this.ownerStoreName = ownerStoreName;
    }
}
