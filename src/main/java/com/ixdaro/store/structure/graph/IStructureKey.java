package com.ixdaro.store.structure.graph;

/**
 * A specific marker for keys used to identify structural elements.
 * <p>
 * This interface does not provide any method. It is only used to mark keys.
 *
 */
public interface IStructureKey {}
