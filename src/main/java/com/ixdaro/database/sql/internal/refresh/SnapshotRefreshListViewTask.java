/*
 * Refreshes one list (fact) view by re-running the listener's registered list query against the
 * snapshot's query runner and streaming the result back to that listener.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;

import java.util.concurrent.CountedCompleter;

public class SnapshotRefreshListViewTask extends ASnapshotRefreshTask {

  protected SnapshotRefreshListViewTask(
      final CountedCompleter<?> parent,
      final IInternalQueryRunner queryRunner,
      final StreamedViewInfo viewToUpdate) {
    super(parent, queryRunner, viewToUpdate);
  }

  @Override
  protected void executeRefreshTask() {
    // The query runs asynchronously with this task as its completer, and the acceptor also gets
    // this task. Results go in chunks sized by SqlDataStreamer.LIST_STREAM_CHUNK_SIZE to the
    // listener's list listener for this view id.
    final ListQuery query = IncrementalRefreshUtil.extractRegisteredListQuery(this.viewToUpdate);
    final IAsyncCompositeViewListener listener = this.viewToUpdate.getListener();
    final StreamingViewId streamingViewId = this.viewToUpdate.getViewId();
    queryRunner
        .listQuery(query)
        .withDictionarizedValues()
        .withAcceptor(new ListenerForwardingListResultAcceptor(
            streamingViewId,
            listener.getListListener(streamingViewId),
            SqlDataStreamer.LIST_STREAM_CHUNK_SIZE,
            this))
        .runAsync(this);
  }
}
