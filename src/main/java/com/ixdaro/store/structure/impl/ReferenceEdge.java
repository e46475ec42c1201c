package com.ixdaro.store.structure.impl;

import java.util.List;

import lombok.Value;

/**
 * The edge between a reference and its owner or target store in a datastore structure, carrying the
 * fields of that store used by the reference.
 */
@Value
public class ReferenceEdge {
    /**
     * Names of the fields of the store used by the reference.
     */
    List<String> fields;

    public ReferenceEdge(List<String> fields) {
        this.fields = fields;
    }
}
