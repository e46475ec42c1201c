/*
 * Describes a NUMA selector that user code implements, holding only the partitioning it works
 * over.
 */
package com.ixdaro.database.commons.api.numa.desc.impl;

import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;
import lombok.Data;

/**
 * INumaSelectorDescription for when the numa selector is implemented by user.
 *
 */
@Data
public class CustomNumaSelectorDescription implements INumaSelectorDescription {

  protected final IPartitioningDescription partitioning;

  public CustomNumaSelectorDescription(IPartitioningDescription partitioning) {
    this.partitioning = partitioning;
  }

  public IPartitioningDescription getPartitioning() {
    return partitioning;
  }
}
