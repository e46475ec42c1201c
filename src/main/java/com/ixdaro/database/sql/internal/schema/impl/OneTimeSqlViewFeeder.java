package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.concurrent.impl.CompletableExecutionStage;

import java.util.Map;

/**
 * Feeds all the {@link Map} of queries to update to the {@link IAsyncCompositeViewListener} provided.
 */
public class OneTimeSqlViewFeeder {

	private final IInternalDatabaseVersion toVersion;
	private final Map<IStreamedView, StreamingViewId> views;
	private final IAsyncCompositeViewListener listener;
	/**
	 * One stage is shared: it is the parent of every query run and acceptor created here, and it
	 * is the stage returned to the caller.
	 */
	private final CompletableExecutionStage<Void> completer = CompletableExecutionStage.justComplete();

	/**
	 * Populates the listeners of all the views in the map with their current states.
	 *
	 * @param toVersion         the database version to be pulled
	 * @param views             the views to build and map with their listeners
	 * @param listener the listener of the database events
	 * @return an execution stage to just forward the task completions upwards
	 */
	public static CompletableExecutionStage<Void> publishCurrentState(
			IInternalDatabaseVersion toVersion,
			Map<IStreamedView, StreamingViewId> views,
			IAsyncCompositeViewListener listener) {
		return new OneTimeSqlViewFeeder(toVersion, views, listener).build();
	}

	/**
	 * Private Constructor.
	 *
	 * @param toVersion the database version to be pulled
	 * @param views             the views to build and map with their listeners
	 * @param listener the listener of the database events
	 */
	private OneTimeSqlViewFeeder(
			IInternalDatabaseVersion toVersion,
			Map<IStreamedView, StreamingViewId> views,
			IAsyncCompositeViewListener listener
	) {
		this.toVersion = toVersion;
		this.views = views;
		this.listener = listener;
	}

	/**
	 * Publishes the current state of all views to the listener.
	 *
	 * @return a completer to just forward the task completions upwards
	 */
	private CompletableExecutionStage<Void> build() {
		publishInitialContentForViews();
		// Runs only after every view query has been started on completer, so the returned stage
		// covers all queries launched by this feeder.
		completer.tryComplete();
		return completer;
	}

	/**
	 * Sends the current state of the views to the listener
	 */
	private void publishInitialContentForViews() {
		// Queries are started one by one in the map's iteration order. Each runs asynchronously,
		// so results can reach the listener in any order.
		views.forEach(this::publishView);
	}

	/**
	 * Sends the current state of a view to the listener
	 *
	 * @param view view to publish
	 * @param streamId ID of the stream
	 */
	private void publishView(IStreamedView view, StreamingViewId streamId) {
		if (view instanceof SqlFactStreamedView) {
			publishView((SqlFactStreamedView) view, streamId);
		} else if (view instanceof SqlAggStreamedView) {
			publishView((SqlAggStreamedView) view, streamId);
		} else {
			// An unsupported view type stops publication at this point. Queries already started
			// for earlier views keep running, and completer is never tried.
			throw new IllegalArgumentException("View for " + streamId + " is not supported: " + view);
		}
	}
	/**
	 * Sends the current state of a {@link SqlFactStreamedView} to the listener
	 *
	 * @param view view to publish
	 * @param streamId ID of the stream
	 */
	private void publishView(SqlFactStreamedView view, StreamingViewId streamId) {
		// List results are forwarded with dictionarized values, unlike the aggregate query below.
		toVersion.getQueryRunner()
				.listQuery(view.getUnderlyingQuery())
				.withoutParameters()
				.withDictionarizedValues()
				.withAcceptor(new ListenerForwardingListResultAcceptor(
						streamId,
						listener.getListListener(streamId),
						SqlDataStreamer.LIST_STREAM_CHUNK_SIZE,
						completer))
				.runAsync(completer);
	}

	/**
	 * Sends the current state of a {@link SqlAggStreamedView} to the listener
	 *
	 * @param view view to publish
	 * @param streamId id of the stream
	 */
	private void publishView(SqlAggStreamedView view, StreamingViewId streamId) {
		// Aggregate results are forwarded without dictionarized values, and the acceptor takes no
		// batch size.
		toVersion.getQueryRunner()
				.aggregateQuery(view.getUnderlyingQuery())
				.withoutParameters()
				.withAcceptor(new ListenerForwardingAggregateResultAcceptor(
						streamId,
						listener.getAggregateListener(streamId),
						completer
				))
				.runAsync(completer);
	}

}
