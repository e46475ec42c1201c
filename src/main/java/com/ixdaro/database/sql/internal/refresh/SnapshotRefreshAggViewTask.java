/*
 * Re-runs a view's full registered aggregate query, with no delta filter, and forwards the result
 * to the view's aggregate listener. Unlike the incremental tasks, this class is itself a
 * completer. computeSafely calls executeRefreshTask, which binds the acceptor and the asynchronous
 * run to this task.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.concurrent.CountedCompleter;

public class SnapshotRefreshAggViewTask extends ASnapshotRefreshTask {

  protected SnapshotRefreshAggViewTask(
          final CountedCompleter<?> parent,
          final IInternalQueryRunner queryRunner,
          final StreamedViewInfo viewToUpdate
  ) {
    super(parent, queryRunner, viewToUpdate);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Execute the registered aggregate query of the view in full and forward its result to the
   * listener of {@link #viewToUpdate}.
   */
  @Override
  protected void executeRefreshTask() {
    // Casts the stored view to SqlAggStreamedView, so this task fits aggregate views only.
    final AggregateQuery query = IncrementalRefreshUtil.extractRegisteredAggregateQuery(this.viewToUpdate);
    final IAsyncCompositeViewListener listener = this.viewToUpdate.getListener();
    final StreamingViewId streamingViewId = this.viewToUpdate.getViewId();
    // Passes this, not an outer parent, as owner of both the acceptor and the run.
    this.queryRunner.aggregateQuery(query)
            .withAcceptor(
                    new ListenerForwardingAggregateResultAcceptor(
                            streamingViewId,
                            listener.getAggregateListener(streamingViewId),
                            this))
            .runAsync(this);
  }
}
