package com.ixdaro.database.commons.api.schema;

/** The kinds of joins between tables. */
public enum JoinType {
  /** Keeps the pairs of rows matching on both sides. */
  INNER,
  /** Keeps every row of both sides, with the matching rows of the other side if any. */
  OUTER,
  /** Keeps every row of the source side, with the matching rows of the target side if any. */
  LEFT_OUTER,
  /** Keeps every pair of rows. */
  CROSS_JOIN
}
