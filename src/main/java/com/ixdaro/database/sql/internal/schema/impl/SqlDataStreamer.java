/*
 * Keeps a registry of streamed views built from prepared list or aggregate queries, and attaches
 * listeners to them. A registration validates the view map and the branch, adds the listener to
 * the listener tracker, acquires a usage on each view, and then may stream one snapshot of the
 * master head, framed by the listener's transaction callbacks. Closing the returned registration
 * unregisters the listener and releases the usages. A failure at any step undoes the earlier steps
 * in reverse order before the exception is rethrown.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.commons.internal.view.SingleAggViewListener;
import com.ixdaro.database.commons.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.schema.impl.ListenerTracker;
import com.ixdaro.database.internal.schema.impl.SqlTransactionInfo;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.IUsageTracker;
import com.ixdaro.util.impl.ConcurrentIdentityUsageTracker;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.Epoch;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.Accessors;

public class SqlDataStreamer implements IInternalDataStreamer {

	public static final int LIST_STREAM_CHUNK_SIZE = 4096;

	/** The Database. */
	@Getter(value = AccessLevel.PACKAGE)
	private final ISqlDatabase database;

	/** All the views that are currently being streamed. */
	@Getter(value = AccessLevel.PACKAGE)
	private final IUsageTracker<IStreamedView> views = new ConcurrentIdentityUsageTracker<>();

	/** All the listener that should be notified. */
	@Getter(value = AccessLevel.PACKAGE)
	private final ListenerTracker listeners = new ListenerTracker();

	@Override
	public boolean hasViews() {
		// Views count here from their creation until deleteStreamedView, whether or not any
		// listener currently uses them.
		return !this.views.getTrackedItems().isEmpty();
	}

	@Override
	public IStreamedView createStreamedView(IPreparedListQuery query) {
		// The cast requires the SQL list implementation, and any other query type fails with
		// ClassCastException. Registering the view is what lets the registerListener methods
		// accept it later.
		final SqlFactStreamedView view = new SqlFactStreamedView((SqlPreparedListQuery) query);
		this.views.register(view);
		return view;
	}

	@Override
	public IStreamedView createStreamedView(IPreparedAggregateQuery query) {
		final SqlAggStreamedView view = new SqlAggStreamedView((SqlPreparedAggregateQuery) query);
		this.views.register(view);
		return view;
	}

	@Override
	public void deleteStreamedView(IStreamedView view) {
		// After this, registerListener calls with this view fail their tracking checks. So does
		// closing a registration that still uses it.
		this.views.deregister(view);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			IStreamedView view,
			IListViewListener listener,
			boolean sendInitialView,
			String branch) {
		if (!this.views.isTracking(view) || !(view instanceof SqlFactStreamedView)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a fact listener");
		}
		// Each single-view call gets a new id, so the view is wrapped into a one-entry composite
		// map and takes the same path as the composite overload.
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(
				Map.of(view, streamId),
				new SingleListViewListener(listener, streamId),
				sendInitialView,
				branch);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			IStreamedView view,
			IAggregateViewListener listener,
			boolean sendInitialView,
			String branch) {
		if (!this.views.isTracking(view) || !(view instanceof SqlAggStreamedView)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a fact listener");
		}
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(
				Map.of(view, streamId),
				new SingleAggViewListener(listener, streamId),
				sendInitialView,
				branch);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			Map<IStreamedView, StreamingViewId> listenedViews,
			IAsyncCompositeViewListener listener,
			boolean sendInitialView,
			String branch) {
		// Both checks run before the tracker is touched, so invalid input leaves no listener
		// behind.
		validateViewConfiguration(listenedViews);
		validateBranch(branch);
		this.listeners.register(listenedViews, listener, sendInitialView, branch);
		try {
			return createRegistration(listenedViews, listener, sendInitialView, branch);
		} catch (RuntimeException e) {
			// No registration is returned to close, so the listener leaves the tracker here.
			this.listeners.unregister(listener);
			throw e;
		}
	}

	private void validateBranch(final String branch) {
		// A null branch skips the check, and streamFreshData then treats null like the master
		// branch.
		if (null != branch) {
			if (!this.database.getVersionAccessor().getBranches().contains(branch)) {
				throw new UnknownBranchException(
						"Cannot add a listener on a branch that does not exist " + branch);
			}
		}
	}

	private CompletionStage<Void> prepareRefreshListenerTask(
			final IInternalDatabaseVersion newVersion,
			final Map<IStreamedView, StreamingViewId> views,
			final IAsyncCompositeViewListener listener) {
		// If publishing fails, the listener's onSelfFailure decides the outcome. A null return
		// swallows the error and the stage completes normally. A non-null one is wrapped and
		// thrown inside handle, so the stage completes exceptionally.
		return OneTimeSqlViewFeeder.publishCurrentState(newVersion, views, listener)
				.toCompletableStage()
				.handle(
						(nothing, error) -> {
							if (error != null) {
								final Exception rethrownError = listener.onSelfFailure(error);
								if (rethrownError != null) {
									throw new IxdaRoRuntimeException("Transaction error", rethrownError);
								}
							}
							return nothing;
						});
	}

	private void validateViewConfiguration(Map<IStreamedView, StreamingViewId> listenedViews) {
		// Any null key or value fails the whole call before any view usage or listener is
		// recorded.
		if (listenedViews.keySet().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some views are null");
		}
		if (listenedViews.values().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some streaming keys are null");
		}
	}

	/**
	 * Verify and create the registration.
	 *
	 * <p>This method is the entry point of each registration.
	 *
	 * <p>A registration consists of the following steps:
	 *
	 * <ol>
	 *   <li>Record view usages
	 *   <li>Perform the registration
	 * </ol>
	 *
	 * @param listenedViews The views to register
	 * @param listener The listener.
	 * @param sendInitialView Whether the initial view should be sent.
	 * @param branch The branch on which the listener should be registered.
	 * @return The non-null registration.
	 */
	private IStreamListenerRegistration createRegistration(
			Map<IStreamedView, StreamingViewId> listenedViews,
			IAsyncCompositeViewListener listener,
			boolean sendInitialView,
			String branch) {

		// ======== RECORD VIEW USAGES ========
		recordStartUsingViews(listenedViews.keySet());

		try {
			// ======== PERFORM REGISTRATION ========
			// If the registration fails, the view usages recorded above are released.
			return performRegistration(listenedViews, listener, sendInitialView, branch);
		} catch (RuntimeException e) {
			recordStopUsingViews(listenedViews.keySet());
			throw e;
		}
	}

	private void recordStartUsingViews(Collection<IStreamedView> views) {
		for (IStreamedView view : views) {
			// All views are checked before any is acquired, so if view A is tracked but B is not,
			// the call fails without acquiring A.
			if (!this.views.isTracking(view)) {
				throw new IllegalArgumentException("Some views were not created by this streamer.");
			}
		}
		for (IStreamedView view : views) {
			this.views.acquire(view);
		}
	}

	private void recordStopUsingViews(Collection<IStreamedView> views) {
		for (IStreamedView view : views) {
			// Here checking and releasing share one loop. If a view was deleted after
			// registration, the views iterated before it are released and the rest are not.
			if (!this.views.isTracking(view)) {
				throw new IllegalArgumentException("Some views were not created by this streamer.");
			}
			this.views.release(view);
		}
	}

	private IStreamListenerRegistration performRegistration(
			Map<IStreamedView, StreamingViewId> listenedViews,
			IAsyncCompositeViewListener listener,
			boolean sendInitialView,
			String branch) {
		final ListenedViewProperties properties =
				new ListenedViewProperties(listener, sendInitialView, branch);
		// The initial stream starts here, before the registration is returned. Callers observe its
		// end through getAttachmentProcess.
		final CompletionStage<Void> attachment =
				streamFreshData(listenedViews, properties);

		return new IStreamListenerRegistration() {

			@Override
			public CompletionStage<Void> getAttachmentProcess() {
				return attachment;
			}

			@Override
			public void close() {
				// Closing stops the notifications of the listener, and releases the usages acquired
				// when the registration was created.
				SqlDataStreamer.this.listeners.unregister(listener);
				// The listener is removed before usages are released, so it is not notified for
				// views whose usage is being dropped.
				recordStopUsingViews(listenedViews.keySet());
			}
		};
	}

	private CompletionStage<Void> streamFreshData(
			Map<IStreamedView, StreamingViewId> listenedViews,
			ListenedViewProperties properties) {
		// With sendInitialView true and branch "dev", the result is an already-completed stage and
		// no transaction callback fires. With branch null or the master name, a snapshot is
		// streamed.
		if (!properties.sendInitialView) {
			// Nothing to do
			return CompletableFuture.completedFuture(null);
		} else if (properties.branch != null && !properties.branch.equals(IEpoch.MASTER_BRANCH_NAME)) {
			// Only the master branch gets an initial view
			return CompletableFuture.completedFuture(null);
		}

		final String actualBranch = IEpoch.MASTER_BRANCH_NAME;
		// The snapshot is taken from the master head as it stands at registration time.
		final ASqlDataVersion toVersion = this.database.getVersionAccessor().getHead(actualBranch);

		final ITransactionInformation transactionInfo =
				SqlTransactionInfo.createNewTransactionInfo(toVersion.getEpoch().getBranch());

		final IAsyncCompositeViewListener listener = properties.listener;
		// The listener sees a transaction starting from the initial epoch and, on success,
		// committed at the head's epoch. It therefore receives the whole current state as one
		// change.
		listener.transactionStarted(Epoch.INITIAL_EPOCH, transactionInfo);
		return prepareRefreshListenerTask(toVersion, listenedViews, listener)
				.handle(
						(nothing, error) -> {
							// Because handle returns a value, a publishing failure ends in
							// transactionRolledBack while the attachment stage itself completes
							// normally. It fails only if one of these callbacks throws.
							if (error == null) {
								listener.transactionCommitted(toVersion.getEpoch());
							} else {
								listener.transactionRolledBack();
							}
							return nothing;
						});
	}

	/**
	 * Parameters and properties of a listener.
	 *
	 * <p>This is a class to make registration code more readable.
	 */
	@Data
	@Accessors(fluent = false)
	private static class ListenedViewProperties {
		/** The actual listener. */
		final IAsyncCompositeViewListener listener;
		/** Whether to stream fresh data on registration. */
		final boolean sendInitialView;
		/** The branch on which the listener is registered. */
		final String branch;
	}

	/**
	 * Initializes a streamer.
	 *
	 * @param database The database.
	 */
	public SqlDataStreamer(final ISqlDatabase database) {
		// The database supplies both the branch list used in validation and the master head used
		// for initial views.
		this.database = database;
	}

}
