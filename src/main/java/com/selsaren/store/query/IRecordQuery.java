package com.selsaren.store.query;

import com.ixdaro.database.api.query.AliasedField;

import java.util.List;

/**
 * Query returning rows of selected fields. getLimit() returns NO_SIZE_LIMIT (0) for no bound,
 * matching withResultsLimit(0).
 */
public interface IRecordQuery extends IQuery {

  /** Signifies an unlimited result size. */
  int NO_SIZE_LIMIT = 0;

  /**
   * Returns the aliased selected fields. An empty list is interpreted as a {@code SELECT *} on the
   * whole store for the current partition.
   *
   * @return Selected fields
   */
  List<AliasedField> getSelectedFields();

  /**
   * Returns the size limit of the result of this query (i.e. number of tuples after
   * aggregation). By default does not have any limit ({@code NO_SIZE_LIMIT}).
   *
   * @return Limit of the size of the result
   * @see #NO_SIZE_LIMIT for default value
   */
  int getLimit();
}
