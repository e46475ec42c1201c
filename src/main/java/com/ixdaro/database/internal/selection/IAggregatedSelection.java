package com.ixdaro.database.internal.selection;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/** Selection of the aggregates of the rows of a base table, grouped by some fields. */
public interface IAggregatedSelection {

  /**
   * Returns the base table.
   *
   * @return the base table name
   */
  String getBaseStore();

  /**
   * Returns the fields grouping the rows.
   *
   * @return the group-by fields
   */
  List<AliasedField> getGroupByFields();

  /**
   * Returns the aggregations.
   *
   * @return the aggregated elements
   */
  List<IAggregatedElement> getAggregatedElements();

  /**
   * Returns the condition on the aggregated rows.
   *
   * @return the condition
   */
  ICondition getCondition();
}
