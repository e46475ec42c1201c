/*
 * Adapts one synchronous IAggregateViewListener to the asynchronous composite listener contract
 * for a single aggregate stream. Transaction lifecycle and failure callbacks pass straight through
 * to the wrapped listener. A stream lookup returns this same object only for the stream id given
 * at construction, so one instance fills both the composite role and the per-stream role. Any fact
 * stream, or any other aggregate stream, raises IllegalStateException.
 */
package com.ixdaro.database.commons.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Decorator class for {@link IAggregateViewListener} that proxies the different methods.
 * Also implements {@link IAsyncCompositeViewListener.IAsyncAggregateViewListener}
 * which allows to have a simpler implementation of {@link IAggregateViewListener}
 */
public class SingleAggViewListener implements IAsyncCompositeViewListener,
		IAsyncCompositeViewListener.IAsyncAggregateViewListener {

	/** Wrapped listener */
	private final IAggregateViewListener listener;

	/** ID of the view */
	private final StreamingViewId streamId;

	@Override
	public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
		this.listener.transactionStarted(epoch, info);
	}

	@Override
	public void transactionCommitted(final IEpoch epoch) {
		this.listener.transactionCommitted(epoch);
	}

	@Override
	public void transactionRolledBack() {
		this.listener.transactionRolledBack();
	}

	@Override
	public Exception onSelfFailure(final Throwable error) {
		// Returns whatever exception the wrapped listener builds for the error.
		return this.listener.onSelfFailure(error);
	}

	@Override
	public IAsyncListViewListener getListListener(final StreamingViewId streamId) {
		// Always throws, because this adapter serves no fact stream.
		throw new IllegalStateException("Notification from a fact stream: " + streamId +
				". This only listens to the aggregate stream " + this.streamId);
	}

	@Override
	public IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
		if (streamId.equals(this.streamId)) {
			return this;
		} else {
			throw new IllegalStateException("Notification from an unknown aggregate stream: " + streamId +
					". This only listens to the stream " + this.streamId);
		}
	}

	@Override
	public void aggregatesAddedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IAggregateQueryResult result,
			final CountedCompleter<?> parent
	) {
		// Runs the wrapped listener on the calling thread and does not use parent, so the work is
		// finished when this method returns rather than forked under the completer.
		this.listener.aggregatesAdded(viewId, partitionId, result);
	}

	public SingleAggViewListener(
			final IAggregateViewListener listener,
			final StreamingViewId streamId
	) {
		this.listener = listener;
		this.streamId = streamId;
	}
}
