package com.selsaren.store.query;

import java.util.Map;
import java.util.Set;

/**
 * Describes options for outer reference resolution
 */
public interface IOuterReferencePolicy {

  /**
   * Indicates whether the query planner can use simple heuristics to automatically detect outer
   * references for the selected partition key.
   *
   * @return true to auto detect for, false otherwise.
   */
  boolean autoDetectSimple();

  /**
   *
   * Get the set of "forced outer reference". This lets the developer force the query planner to
   * treat conditions on non-partition keys as outer reference.
   *
   * This is handy when:
   * <ul>
   * <li>There is no way to partition the current query</li>
   * <li>The partitioning would make the query inefficient</li>
   * </ul>
   *
   * Note that "forcing an outer reference" won't prevent the resulting plan from performing further
   * outer reference resolutions by itself.
   *
   * @return a map of field names that defines forced outer references.
   */
  Map<String, Set<String>> getForcedOuterReferences();
}
