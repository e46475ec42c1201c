package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.IExecutableQuery;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;

/** Implementation of an SQL query ready to be used through JDBC. */
@Data
public class JdbcExecutableQuery implements IExecutableQuery {
  /** Actual SQL string representation of the executed query. */
  private final String sql;

  /** List of query parameters values. */
  private final List<Object> parameters;

  /** Query tags, i.e. metadata on the query rather than query fields */
  private final Map<String, String> tags;

  /** Timeout for the query execution. */
  @Nullable private final Duration timeout;
}
