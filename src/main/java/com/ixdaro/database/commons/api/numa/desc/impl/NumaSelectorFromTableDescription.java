package com.ixdaro.database.commons.api.numa.desc.impl;

import com.selsaren.store.part.INumaSelectorDescription;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * {@link INumaSelectorDescription} choosing the NUMA node of a partition from the values of
 * partitioning fields of the table.
 */
@Data
public class NumaSelectorFromTableDescription implements INumaSelectorDescription {

  /** The partitioning fields the NUMA node is chosen from, null for all of them. */
  @Nullable protected final Set<String> fields;

  /**
   * Constructor.
   *
   * @param fields the partitioning fields the NUMA node is chosen from, null for all of them
   */
  protected NumaSelectorFromTableDescription(@Nullable final Set<String> fields) {
    this.fields = fields;
  }

  /**
   * Creates the description choosing the NUMA node from all the partitioning fields.
   *
   * @return the description
   */
  public static NumaSelectorFromTableDescription onAllFields() {
    return new NumaSelectorFromTableDescription(null);
  }

  /**
   * Creates the description choosing the NUMA node from some partitioning fields.
   *
   * @param fields the partitioning fields
   * @return the description
   */
  public static NumaSelectorFromTableDescription onFields(final Set<String> fields) {
    return new NumaSelectorFromTableDescription(Set.copyOf(fields));
  }
}
