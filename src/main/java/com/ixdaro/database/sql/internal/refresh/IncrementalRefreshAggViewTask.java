/*
 * Refreshes one aggregate view by re-running only the part of its registered aggregate query that
 * the transaction touched. executeRefreshTask takes the view's query, ANDs this task's table
 * filter into it through IncrementalRefreshUtil, and runs it asynchronously. Rows go to the view's
 * aggregate listener. This object is not a completer itself, so the query run is attached to the
 * parent supplied by the caller.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

/**
 * Task to refresh an aggregate view.
 */
public class IncrementalRefreshAggViewTask extends AIncrementalRefreshTask {

  protected IncrementalRefreshAggViewTask(
          final IInternalQueryRunner queryRunner,
          final StreamedViewInfo viewToUpdate,
          final IDataTransactionManager.TableFilter tableFilter
  ) {
    super(queryRunner, viewToUpdate, tableFilter);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Execute the delta aggregation query and forward its result to the listener of
   * {@link #viewToUpdate}.
   */
  @Override
  protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
    // The stored view is cast to SqlAggStreamedView inside the util, so only aggregate views may
    // reach this task.
    final AggregateQuery query = IncrementalRefreshUtil.extractRegisteredAggregateQuery(this.viewToUpdate);
    // Merges the table filter condition with the view's own condition through AND, and tags the
    // query with category "incremental_refresh", so only rows in the changed region are
    // aggregated.
    final AggregateQuery newQuery = IncrementalRefreshUtil.computeDeltaQuery(query, this.tableFilter);
    final IAsyncCompositeViewListener listener = this.viewToUpdate.getListener();
    final StreamingViewId streamingViewId = this.viewToUpdate.getViewId();
    this.queryRunner.aggregateQuery(newQuery)
            .withAcceptor(
                    new ListenerForwardingAggregateResultAcceptor(
                            streamingViewId,
                            listener.getAggregateListener(streamingViewId),
                            parent
                    ))
            .runAsync(parent);
  }
}
