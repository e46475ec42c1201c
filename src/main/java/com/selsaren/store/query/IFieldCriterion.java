package com.selsaren.store.query;

import com.ixdaro.annotations.DeprecatedApi;

/**
 * Generic representation of a criterion defined on a given store field.
 *
 */
@Deprecated(forRemoval=true, since="6.0.4")
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Unused interface considered as internal, deprecated as part of the datastore module cleaning")
public interface IFieldCriterion {
  /**
   * Returns the cost necessary to evaluate this criterion using an index lookup.
   *
   * @param partitionRowCount Number of rows in the partition to query.
   * @return Index cost of the criterion
   */
  int getCost(int partitionRowCount, boolean evaluateForOuterStore);

  /** If true, this criterion selects more than one value from the index. */
  boolean canBeGrouped();

  /** If true, this criterion can be evaluated on exactly one index value. */
  boolean acceptOneValue();

  /** Returns true if the number of combinations in selected index is smaller than a threshold. */
  boolean isSmall();

  /** Returns true if if the index should be evaluated by itself. */
  boolean isStandalone();
}
