package com.ixdaro.database.commons.internal.query.runner;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;

/** A query with everything needed to run it: parameters, key, timeout. */
public interface IRunnableQuery {

  /**
   * Turns this query into the single form resolved against the schema.
   *
   * @return the unified query
   */
  UnifiedApiQuery toUnifiedApiQuery();

  /**
   * Generates a human-readable description of this query.
   *
   * @return the description
   */
  String describe();
}
