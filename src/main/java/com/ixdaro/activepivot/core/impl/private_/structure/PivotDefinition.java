package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

/**
 * Definition of a pivot in the {@link PivotSchemaStructure graph representing a pivot schema}.
 *
 * @see IActivePivotInstanceDescription
 * @see IPivotStructureDefinition
 */
public class PivotDefinition implements IPivotStructureDefinition {

  /** Descriptor of the pivot. */
  protected final IActivePivotInstanceDescription desc;

  /**
   * Constructor.
   *
   * @param desc the {@link #desc descriptor}
   */
  public PivotDefinition(IActivePivotInstanceDescription desc) {
    this.desc = desc;
  }

  /**
   * Update the pivotDesc of the pivot
   *
   * @param pivotDesc the new pivot desc.
   * @return a new definition describing this pivot
   */
  protected PivotDefinition updatePivotDesc(IActivePivotDescription pivotDesc) {
    try {
      // Works on a clone so this definition stays unchanged. The caller gets a new definition and
      // must store it itself.
      final IActivePivotInstanceDescription newDesc = desc.clone();
      newDesc.setActivePivotDescription(pivotDesc);
      return new PivotDefinition(newDesc);
    } catch (Throwable e) {
      // Checked exceptions from clone are rethrown as they are, not wrapped, so callers see the
      // original type.
      throw sneakyThrow(e);
    }
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append("PivotDefinition [");
    b.append(desc.getId());
    b.append("]");
    return b.toString();
  }

  /**
   * @return the {@link #desc descriptor}
   */
  public IActivePivotInstanceDescription getDesc() {
    return desc;
  }

  /** Rethrows the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable pass without a throws clause. The return type
    // only exists so callers can write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
