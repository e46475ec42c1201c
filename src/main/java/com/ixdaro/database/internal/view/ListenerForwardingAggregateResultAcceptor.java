/*
 * Bridges aggregate query results to an async aggregate listener. Each result passed to onResult
 * is forwarded straight to the listener with this acceptor's stream id and parent task, and a
 * query failure cancels that parent task.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

public class ListenerForwardingAggregateResultAcceptor implements IPartitionedAggregateResultAcceptor {

	private final StreamingViewId streamId;
	private final IAsyncCompositeViewListener.IAsyncAggregateViewListener listener;
	/**
	 * Shared by every forwarded result, and the task that is cancelled on failure.
	 */
	private final CancellableCountedCompleter<?> parentTask;

	public ListenerForwardingAggregateResultAcceptor(
			StreamingViewId streamId,
			IAsyncCompositeViewListener.IAsyncAggregateViewListener listener,
			CancellableCountedCompleter<?> parentTask) {
		this.streamId = streamId;
		this.listener = listener;
		this.parentTask = parentTask;
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void onResult(final int plugIndex, final IAggregateQueryResult result) {
		// Called directly on the calling thread; any asynchronous work is left to the listener,
		// which receives the parent task.
		this.listener.aggregatesAddedAsync(
				this.streamId,
				plugIndex,
				result,
				this.parentTask);
	}

	@Override
	public void complete() {
		// Nothing to do (the forwarding tasks to the listener is asynchronous).
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		// Fail asap if one of the queries fails.
		this.parentTask.cancel(ex);
	}
}
