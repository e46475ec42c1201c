package com.ixdaro.store.structure.graph;

/**
 * Describes the datastore structure.
 *
 */
public interface IDatastoreStructureDefinition {


}
