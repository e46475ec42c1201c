package com.ixdaro.database.commons.api.numa.desc.impl;

import com.selsaren.store.part.INumaSelectorDescription;
import lombok.Data;

/** {@link INumaSelectorDescription} holding the name of the reference of the join. */
@Data
public class NumaSelectorFromJoinDescription implements INumaSelectorDescription {

  /** Name of the Reference field from which the NUMA selector is inferred. */
  protected final String referenceName;

  /**
   * Holds the reference name exactly as given; no null or blank check is made.
   */
  public NumaSelectorFromJoinDescription(final String referenceName) {
    this.referenceName = referenceName;
  }

  public String getReferenceName() {
    return referenceName;
  }
}
