package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

/**
 * Task to refresh a list view.
 */
public class IncrementalRefreshListViewTask extends AIncrementalRefreshTask {

  protected IncrementalRefreshListViewTask(
          final IInternalQueryRunner queryRunner,
          final StreamedViewInfo viewToUpdate,
          final IDataTransactionManager.TableFilter tableFilter
  ) {
    super(queryRunner, viewToUpdate, tableFilter);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Execute the delta list query and forward its result to the listener of
   * {@link #viewToUpdate}.
   */
  @Override
  protected void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent) {
    // The cast inside fails with ClassCastException unless the view is an SQL fact view. Callers
    // choose this task from the view type, which keeps the two consistent.
    final ListQuery query = IncrementalRefreshUtil.extractRegisteredListQuery(this.viewToUpdate);
    // The registered query is narrowed to the region the transaction changed. The registered query
    // itself is left unchanged.
    final ListQuery newQuery = IncrementalRefreshUtil.computeDeltaQuery(query, this.tableFilter);
    final IAsyncCompositeViewListener listener = this.viewToUpdate.getListener();
    final StreamingViewId streamingViewId = this.viewToUpdate.getViewId();
    // This object is not itself a task, so the acceptor and the asynchronous run are bound to the
    // given parent. Rows go to this view id's list listener, and LIST_STREAM_CHUNK_SIZE is passed
    // to the acceptor as is.
    this.queryRunner.listQuery(newQuery)
            .withAcceptor(
                    new ListenerForwardingListResultAcceptor(
                            streamingViewId,
                            listener.getListListener(streamingViewId),
                            SqlDataStreamer.LIST_STREAM_CHUNK_SIZE,
                            parent))
            .runAsync(parent);
  }
}
