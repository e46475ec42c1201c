package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

/**
 * Definition of a distributed pivot in the {@link PivotSchemaStructure graph representing a pivot
 * schema}.
 *
 * @see IDistributedActivePivotInstanceDescription
 * @see IPivotStructureDefinition
 */
public class DistributedPivotDefinition implements IPivotStructureDefinition {

  /** Descriptor of the pivot. */
  protected final IDistributedActivePivotInstanceDescription desc;

  /**
   * Constructor.
   *
   * @param desc the {@link #desc descriptor}
   */
  public DistributedPivotDefinition(IDistributedActivePivotInstanceDescription desc) {
    // The descriptor is kept as given, not copied, so later changes to it also show through this
    // node.
    this.desc = desc;
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append("DistributedPivotDefinition [");
    // Only the id is printed, so two definitions with the same id print alike even if their
    // content differs.
    b.append(desc.getId());
    b.append("]");
    return b.toString();
  }

  /**
   * @return the {@link #desc descriptor}
   */
  public IDistributedActivePivotInstanceDescription getDesc() {
    return desc;
  }
}
