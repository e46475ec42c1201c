/*
 * Gives a composite view one listener that hands out a separate list listener and a separate
 * aggregate listener for each streaming view id, on top of the transaction callbacks it inherits.
 * The result acceptors in this package call the async methods of those sub-listeners and pass the
 * CountedCompleter task that the forwarding runs under.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Interface defining listener events for a streaming view.
 *
 */
public interface IAsyncCompositeViewListener extends ITransactionalViewListener {

	/**
	 * Looked up by stream id; the returned listener receives the record events for that stream.
	 */
	IAsyncListViewListener getListListener(StreamingViewId streamingId);

	IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamingId);

	default void reset() {
	}

	interface IAsyncListViewListener {

		/**
		 * Every async callback defaults to a no-op, so a listener that ignores an event needs no
		 * override.
		 */
		default void recordsAddedAsync(
				StreamingViewId streamId,
				int plugIndex,
				IRecordBlock<? extends IRecordReader> records,
				CountedCompleter<?> callbackParentTask) {
		}

		default void recordsDeletedAsync(
				StreamingViewId streamId,
				int plugIndex,
				IRecordBlock<? extends IRecordReader> records,
				CountedCompleter<?> callbackParentTask) {
		}

		default void partitionDroppedAsync(
				StreamingViewId streamId,
				int plugIndex,
				List<int[]> dropConditionsFields,
				IRecordBlock<? extends IRecordReader> records,
				CountedCompleter<?> callbackParentTask) {
		}

		default void recordsUpdatedAsync(
				StreamingViewId streamId,
				int plugIndex,
				IRecordBlock<? extends IRecordReader> oldValues,
				IRecordBlock<? extends IRecordReader> newValues,
				CountedCompleter<?> callbackParentTask) {
		}

	}

	interface IAsyncAggregateViewListener {

		default void aggregatesAddedAsync(
				StreamingViewId streamId,
				int plugIndex,
				IAggregateQueryResult result,
				CountedCompleter<?> callbackParentTask) {
		}
	}
}
