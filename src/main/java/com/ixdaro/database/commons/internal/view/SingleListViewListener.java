/*
 * Adapts one synchronous IListViewListener to the asynchronous composite listener contract for a
 * single fact stream. Lifecycle and failure callbacks are forwarded unchanged. getListListener
 * returns this object only for the stream id given at construction, and any aggregate stream or
 * other fact stream raises IllegalStateException. Each record callback drops the view id and the
 * completer and passes the partition id and record blocks to the matching synchronous method.
 */
package com.ixdaro.database.commons.internal.view;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Decorator class for {@link IListViewListener} that proxies the different methods.
 * Also implements {@link IAsyncCompositeViewListener.IAsyncListViewListener}
 * which allows to have a simpler implementation of {@link IListViewListener}
 */
public class SingleListViewListener implements IAsyncCompositeViewListener,
		IAsyncCompositeViewListener.IAsyncListViewListener {

	/** Wrapped listener */
	private final IListViewListener listener;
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
		return this.listener.onSelfFailure(error);
	}

	@Override
	public IAsyncListViewListener getListListener(final StreamingViewId streamId) {
		// Ids are compared with equals, so a distinct but equal StreamingViewId instance also
		// matches.
		if (streamId.equals(this.streamId)) {
			return this;
		} else {
			throw new IllegalStateException("Notification from an unknown fact stream: " + streamId +
					". This only listens to the stream " + this.streamId);
		}
	}

	@Override
	public IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
		// Always throws, because this adapter serves no aggregate stream.
		throw new IllegalStateException("Notification from an aggregate stream: " + streamId +
				". This only listens to the fact stream " + this.streamId);
	}

	@Override
	public void recordsAddedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent
	) {
		// Runs synchronously and uses neither viewId nor parent, so the wrapped listener sees only
		// the partition and the block, and the work is done when this returns.
		this.listener.recordsAdded(partitionId, records);
	}

	@Override
	public void recordsDeletedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent
	) {
		this.listener.recordsDeleted(partitionId, records);
	}

	@Override
	public void partitionDroppedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final List<int[]> dropConditionsFields,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent
	) {
		// dropConditionsFields is passed through as given, together with the records of the
		// dropped partition.
		this.listener.partitionDropped(partitionId, dropConditionsFields, records);
	}

	@Override
	public void recordsUpdatedAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parent
	) {
		// The old and new value blocks are forwarded in the same order they arrive.
		this.listener.recordsUpdated(partitionId, oldValues, newValues);
	}

	public SingleListViewListener(
			final IListViewListener listener,
			final StreamingViewId streamId
	) {
		this.listener = listener;
		this.streamId = streamId;
	}
}
