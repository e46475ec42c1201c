package com.ixdaro.database.api.query;

import java.util.List;

/** A query prepared for execution. */
public interface IPreparedQuery {

  /**
   * Returns the names of the parameters of the query condition.
   *
   * @return the parameter names
   */
  List<String> getParameterNames();

  /**
   * Returns the format of the results of the query.
   *
   * @return the result format
   */
  IQueryResultFormat getQueryResultFormat();
}
