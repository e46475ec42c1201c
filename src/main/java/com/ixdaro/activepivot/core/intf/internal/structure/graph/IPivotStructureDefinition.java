package com.ixdaro.activepivot.core.intf.internal.structure.graph;

/**
 * Meta-definition of aggregate stores, stored fields, dimensions, hierarchies, levels and other
 * definitions of the structure.
 */
public interface IPivotStructureDefinition {
}
