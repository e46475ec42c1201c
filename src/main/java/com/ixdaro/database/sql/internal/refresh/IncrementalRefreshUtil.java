package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.condition.ICondition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless helpers shared by the incremental and snapshot refresh tasks.
 */
public class IncrementalRefreshUtil {

  private IncrementalRefreshUtil() { }

  /**
   * Convert {@link AggregateQuery} to an update query by injecting {@link IDataTransactionManager.TableFilter}
   * as a filter to the original query's filter.
   *
   * @param query The aggregate query to convert
   * @param tableFilter table filter to inject to the query
   * @return converted AggregateQuery
   */
  public static AggregateQuery computeDeltaQuery(
          final AggregateQuery query,
          final IDataTransactionManager.TableFilter tableFilter
  ) {
    // The filter and the view's own condition are joined with AND, so the delta covers only rows
    // the view selects within the changed region. List.of throws NullPointerException if either
    // condition is null.
    final List<ICondition> conditions = List.of(tableFilter.getCondition(), query.getCondition());

    final ICondition filter = ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(conditions);

    // The tags are copied so that the registered query's tags stay untouched. Any existing
    // "category" tag is overwritten.
    final Map<String, String> tags = new HashMap<>(query.getQueryTags());
    tags.put("category", "incremental_refresh");

    // A new query is built, and the registered query keeps its own condition for later refreshes.
    return query.toBuilder()
            .condition(filter)
            .queryTags(tags)
            .build();
  }

  /**
   * Convert {@link ListQuery} to an update query by injecting {@link IDataTransactionManager.TableFilter}
   * as a filter to the original query's filter.
   *
   * @param query The list query to convert
   * @param tableFilter table filter to inject to the query
   * @return converted ListQuery
   */
  public static ListQuery computeDeltaQuery(
          final ListQuery query,
          final IDataTransactionManager.TableFilter tableFilter
  ) {
    // Same merge as the aggregate version, with the same null rule.
    final List<ICondition> conditions = List.of(tableFilter.getCondition(), query.getCondition());

    final ICondition filter = ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(conditions);

    // The tags are copied, and any existing "category" tag is overwritten.
    final Map<String, String> tags = new HashMap<>(query.getQueryTags());
    tags.put("category", "incremental_refresh");

    return query.toBuilder()
            .condition(filter)
            .queryTags(tags)
            .build();
  }

  /**
   * Get AggQuery from a view.
   */
  public static AggregateQuery extractRegisteredAggregateQuery(final StreamedViewInfo streamedViewInfo) {
    final IStreamedView streamedView = streamedViewInfo.getStreamedView();

    // Throws ClassCastException for any view not backed by an SQL aggregate view.
    final SqlAggStreamedView sqlStreamedView = (SqlAggStreamedView) streamedView;
    final SqlPreparedAggregateQuery preparedQuery = sqlStreamedView.getUnderlyingQuery();

    return preparedQuery.getQuery();
  }

  /**
   * Get ListQuery from a view.
   */
  public static ListQuery extractRegisteredListQuery(final StreamedViewInfo streamedViewInfo) {
    final IStreamedView streamedView = streamedViewInfo.getStreamedView();

    // Throws ClassCastException for any view not backed by an SQL fact view.
    final SqlFactStreamedView sqlStreamedView = (SqlFactStreamedView) streamedView;
    final SqlPreparedListQuery preparedQuery = sqlStreamedView.getUnderlyingQuery();

    return preparedQuery.getQuery();
  }
}
