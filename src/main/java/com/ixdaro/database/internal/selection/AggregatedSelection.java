package com.ixdaro.database.internal.selection;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

import lombok.Value;

/** Plain implementation of {@link IAggregatedSelection}. */
@Value
public class AggregatedSelection implements IAggregatedSelection {

  /** The base table. */
  String baseStore;

  /** The fields grouping the rows. */
  List<AliasedField> groupByFields;

  /** The aggregations. */
  List<IAggregatedElement> aggregatedElements;

  /** The condition on the aggregated rows. */
  ICondition condition;
}
