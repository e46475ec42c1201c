package com.ixdaro.database.sql.internal.query;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * Contract for transportable queries.
 *
 */
public interface IExecutableQuery {

  /** @return the SQL text to send to the target database. */
  String getSql();

  /** @return the timeout for the execution. */
  @Nullable
  Duration getTimeout();
}
