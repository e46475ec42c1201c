package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.impl.ListenerTracker;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.condition.ICondition;
import com.selsaren.fwk.services.NotImplementedException;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Transient factory of {@link IncrementalRefreshCompleter incremental refresh completers}.
 * <p>
 * Tasks will execute against the new version of datastore contents (with the update, but before commit).
 */
@Data
public class IncrementalRefreshCompleterFactory {

  /**
   * Registry of the listeners and the views they listen to.
   */
  private final ListenerTracker listenerTracker;

  /**
   * Hint giving the table filters of the data changed by the transaction.
   */
  private final IDataTransactionManager.ChangeHint hint;

  /**
   * Database version resulting from the update, used to run the refresh queries.
   */
  private final IInternalDatabaseVersion nextVersion;

  /**
   * Builds one completer per pair of changed table filter and impacted view. Two filters on the
   * same table give the same view two delta queries. An empty hint yields an empty list.
   */
  public List<IncrementalRefreshCompleter> create(final CountedCompleter<?> parentTask) {
    return this.hint.getTableFilters().stream()
            .map(tableFilter -> resolveIncrementalTasks(tableFilter, parentTask))
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The full set of registered views is rebuilt and scanned again for each filter.
   */
  private List<IncrementalRefreshCompleter> resolveIncrementalTasks(
          final IDataTransactionManager.TableFilter tableFilter,
          final CountedCompleter<?> parent
  ) {
    final String tableName = tableFilter.getTableName();

    // get the views whose base table is the updated table
    final List<StreamedViewInfo> streams = resolveImpactedStreams(this.listenerTracker, tableName);

    // for each view resolve an incremental refresh task
    return streams.stream()
            .map(view -> createIncrementalTask(tableFilter, parent, view))
            .collect(Collectors.toUnmodifiableList());
  }

  private static List<StreamedViewInfo> resolveImpactedStreams(
          final ListenerTracker listenerTracker,
          final String tableUpdated
  ) {
    // extract all registered listened views as StreamedViewInfo
    final List<StreamedViewInfo> streamedViewInfo = extractStreamedViewInfo(listenerTracker);

    // keep the impacted ones
    return streamedViewInfo.stream()
            .filter(viewInfo -> hasTableForBase(viewInfo, tableUpdated))
            .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Flattens the listener-to-views map into one entry per view and listener. A view followed by
   * several listeners appears once per listener, each with the view id held for that listener.
   */
  private static List<StreamedViewInfo> extractStreamedViewInfo(final ListenerTracker listenerTracker) {
    final Map<IAsyncCompositeViewListener, ListenerTracker.ListenerProperties> registeredListeners =
            listenerTracker.getRegisteredListeners();

    return registeredListeners.entrySet().stream()
            .flatMap(entry -> {
              final IAsyncCompositeViewListener listener = entry.getKey();
              final Map<IStreamedView, StreamingViewId> listenedViews = entry.getValue().getListenedViews();

              // from each listener extract all registered viewInfo
              return listenedViews.entrySet().stream()
                      .map(v -> new StreamedViewInfo(v.getKey(), v.getValue(), listener));
            })
            .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Check if the view's query uses the given base table.
   *
   * @param table table name to search
   * @param viewInfo - viewInfo to search in
   * @return true if the underlying query of the view has the given table as base table
   */
  private static boolean hasTableForBase(final StreamedViewInfo viewInfo, final String table) {
    // Matching is done on the base table name alone, by exact string equality. Any other view type
    // throws NotImplementedException, which aborts the whole create call.
    switch (viewInfo.getViewType()) {
      case LIST_VIEW: {
        final SqlFactStreamedView sqlFactStreamedView = (SqlFactStreamedView) viewInfo.getStreamedView();
        SqlPreparedListQuery preparedListQuery = sqlFactStreamedView.getUnderlyingQuery();
        ListQuery listQuery = preparedListQuery.getQuery();

        return listQuery.getBaseTable().equals(table);
      }
      case AGG_VIEW: {
        final SqlAggStreamedView sqlAggStreamedView = (SqlAggStreamedView) viewInfo.getStreamedView();
        SqlPreparedAggregateQuery preparedAggQuery = sqlAggStreamedView.getUnderlyingQuery();
        AggregateQuery aggregateQuery = preparedAggQuery.getQuery();

        return aggregateQuery.getBaseTable().equals(table);
      }
      default: throw new NotImplementedException("Unsupported type of StreamedView " + viewInfo.getStreamedView().getClass());
    }
  }

  private IncrementalRefreshCompleter createIncrementalTask(
          final IDataTransactionManager.TableFilter tableFilter,
          final CountedCompleter<?> parent,
          final StreamedViewInfo view
  ) {
    // simplify the filter before running the delta query
    final IDataTransactionManager.TableFilter optimizedTableFilter = optimizeTableFilter(tableFilter);

    final List<AIncrementalRefreshTask> tasks = new ArrayList<>();

    switch (view.getViewType()) {
      case LIST_VIEW:
        tasks.add(new IncrementalRefreshListViewTask(this.nextVersion.getQueryRunner(), view, optimizedTableFilter));
        break;
      case AGG_VIEW:
        tasks.add(new IncrementalRefreshAggViewTask(this.nextVersion.getQueryRunner(), view, optimizedTableFilter));
        break;
      // Unreachable for views that passed hasTableForBase, which already rejects every other type.
      default: throw new IllegalStateException("Unexpected value: " + view.getViewType());
    }

    return new IncrementalRefreshCompleter(parent, tasks);
  }

  private IDataTransactionManager.TableFilter optimizeTableFilter(final IDataTransactionManager.TableFilter tableFilter) {
    // The condition is optimized against the entity resolver of the version after the transaction.
    // The table name is carried over unchanged.
    final ICondition optimizedCondition = ConditionUtils.optimize(
            tableFilter.getCondition(),
            this.nextVersion.getEntityResolver(),
            tableFilter.getTableName()
    );

    return new IDataTransactionManager.TableFilter(tableFilter.getTableName(), optimizedCondition);
  }
}
