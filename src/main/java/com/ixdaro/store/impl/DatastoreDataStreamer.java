/*
 * Keeps streamed views built from prepared list and aggregate queries in two identity-based usage
 * trackers and attaches listeners to them. registerListener null-checks the views, classifies them
 * by tracker and branches. List views become one composite selection registered on the datastore,
 * whose events an adapting listener maps back to streaming ids. Aggregate views only get their
 * current state published once. Views are acquired for the life of a list registration and
 * released on failure or close. create() starts a ViewPartitioningSynchronizer as a transaction
 * listener, and close() removes it.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.commons.internal.view.SingleAggViewListener;
import com.ixdaro.database.commons.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.util.IUsageTracker;
import com.ixdaro.util.impl.ConcurrentIdentityUsageTracker;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastore;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.store.selection.impl.DefaultDatastoreTransactionPublishingScheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Implementation of an {@link IInternalDataStreamer} that listens to data updates in an {@link IDatastore}.
 */
public class DatastoreDataStreamer implements IInternalDataStreamer, AutoCloseable {

	private final IDatastore datastore;

	/**
	 * Views are registered when created and deregistered when deleted. Each list registration
	 * acquires them on top of that and releases them when it closes.
	 */
	private final IUsageTracker<DatastoreListStreamedView> listViews = new ConcurrentIdentityUsageTracker<>();
	private final IUsageTracker<DatastoreAggStreamedView> aggregateViews = new ConcurrentIdentityUsageTracker<>();

	/**
	 * Null means the streamer is not listening. compareAndSet allows only one synchronizer to be
	 * installed at a time.
	 */
	private final AtomicReference<ViewPartitioningSynchronizer> synchronizerRef = new AtomicReference<>(null);

	/**
	 * Listening starts immediately, so a later startListeningToTransactions call on the instance
	 * throws IllegalStateException.
	 */
	public static DatastoreDataStreamer create(IDatastore datastore) {
		final DatastoreDataStreamer instance = new DatastoreDataStreamer(datastore);
		instance.startListeningToTransactions();
		return instance;
	}

	@Override
	public void close() {
		// Repeated closes do no harm, because only the first finds a synchronizer to remove.
		stopListeningToTransactions();
	}

	@Override
	public IStreamedView createStreamedView(IPreparedListQuery query) {
		// The query must be a CompiledQuery; any other implementation fails with
		// ClassCastException.
		final DatastoreListStreamedView view = new DatastoreListStreamedView((CompiledQuery) query);
		listViews.register(view);
		return view;
	}

	@Override
	public IStreamedView createStreamedView(IPreparedAggregateQuery query) {
		// The query must be a PreparedAggregateQuery; any other implementation fails with
		// ClassCastException.
		final DatastoreAggStreamedView view = new DatastoreAggStreamedView((PreparedAggregateQuery) query);
		aggregateViews.register(view);
		return view;
	}

	@Override
	public void deleteStreamedView(IStreamedView view) {
		// Only the tracker matching the view's runtime type is touched. A view of any other type
		// is rejected.
		if (view instanceof DatastoreListStreamedView) {
			deleteStreamedView((DatastoreListStreamedView) view, listViews);
		} else if (view instanceof DatastoreAggStreamedView) {
			deleteStreamedView((DatastoreAggStreamedView) view, aggregateViews);
		} else {
			throw new IllegalArgumentException("Unsupported view type: " + view);
		}
	}

	private <T extends IStreamedView> void deleteStreamedView(T view, IUsageTracker<T> tracker) {
		tracker.deregister(view);
	}

	@Override
	public IStreamListenerRegistration registerListener(
		Map<IStreamedView, StreamingViewId> listenedViews,
		IAsyncCompositeViewListener listener,
		boolean sendInitialView,
		String branch) {
		// Null views or ids fail with NullPointerException before any classification.
		validateViewConfiguration(listenedViews);

		// An empty map takes the list path, where the allMatch check passes vacuously and a
		// selection with no views is registered.
		if (listenedViews.isEmpty()) {
			return createListRegistration(listenedViews, branch, sendInitialView, listener);
		} else {
			// anyMatch only chooses the branch. checkAndTypeViews later requires every view to be
			// tracked, so one list view mixed with an unknown view fails there.
			boolean hasListViews =
				listenedViews
					.keySet()
					.stream()
					.anyMatch(listViews::isTracking);
			boolean hasAggViews =
				listenedViews
					.keySet()
					.stream()
					.anyMatch(aggregateViews::isTracking);
			// A map holding both list and aggregate views is rejected with
			// UnsupportedOperationException.
			if (hasListViews && hasAggViews) {
				throw new UnsupportedOperationException("TODO");
			} else if (hasListViews) {
				return createListRegistration(listenedViews, branch, sendInitialView, listener);
			} else if (hasAggViews) {
				return createAggregateRegistration(listenedViews, branch, sendInitialView, listener);
			} else {
				throw new IllegalArgumentException("Provided views are not created on this Database.");
			}
		}
	}

	@Override
	public IStreamListenerRegistration registerListener(
		IStreamedView view,
		IListViewListener listener,
		boolean sendInitialView,
		String branch) {
		// The view must be tracked as a list view. It is then wrapped with a fresh streaming id
		// and a single-view adapter and sent through the composite path.
		if (!listViews.isTracking(view)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a list listener");
		}
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(Map.of(view, streamId), new SingleListViewListener(listener, streamId), sendInitialView, branch);
	}

	@Override
	public IStreamListenerRegistration registerListener(
		IStreamedView view,
		IAggregateViewListener listener,
		boolean sendInitialView,
		String branch) {
		// The view must be tracked as an aggregate view, and then takes the same single-view route
		// as list views.
		if (!aggregateViews.isTracking(view)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a list listener");
		}
		final StreamingViewId streamId = StreamingViewId.create();
		return registerListener(Map.of(view, streamId), new SingleAggViewListener(listener, streamId), sendInitialView, branch);
	}

	private void validateViewConfiguration(Map<IStreamedView, StreamingViewId> listenedViews) {
		// Check nulls
		if (listenedViews.keySet().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some views are null");
		}
		if (listenedViews.values().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some streaming keys are null");
		}
	}

	private IStreamListenerRegistration createListRegistration(Map<IStreamedView, StreamingViewId> listenedViews, String branch, boolean sendInitialView, IAsyncCompositeViewListener listener) {
		// Views are acquired before registering and released on a RuntimeException, so failed
		// attempts leave the usage counts balanced.
		Map<DatastoreListStreamedView, StreamingViewId> typedViews = checkAndTypeViews(listenedViews, listViews);
		recordStartUsingViews(typedViews.keySet(), listViews);
		try {
			return performListRegistration(typedViews, branch, sendInitialView, listener);
		} catch (RuntimeException e) {
			recordStopUsingViews(typedViews.keySet(), listViews);
			throw e;
		}
	}

	private static <T extends IStreamedView, U> Map<T, U> checkAndTypeViews(Map<? extends IStreamedView, U> views, IUsageTracker<T> tracker) {
		if (views.keySet().stream().allMatch(tracker::isTracking)) {
			// The unchecked cast relies on every key being tracked by the tracker typed for T.
			return (Map) views;
		} else {
			throw new IllegalArgumentException("Some views were not created by this streamer.");
		}
	}

	private static <T extends IStreamedView> void recordStartUsingViews(Collection<T> views, IUsageTracker<T> map) {
		views.forEach(map::acquire);
	}

	private IStreamListenerRegistration performListRegistration(Map<DatastoreListStreamedView, StreamingViewId> listenedViews, String branch, boolean sendInitialView, IAsyncCompositeViewListener listener) {
		// One selection per view is built from a key-set iteration, and the listener's priority is
		// passed to the composite.
		IContinuousCompositeSelection selection = datastore.register(
			new CompositeSelection(
				listenedViews.keySet()
						.stream()
						.map(DatastoreListStreamedView::getSelection)
						.collect(Collectors.toUnmodifiableList()),
				listener.getPriority()),new DefaultDatastoreTransactionPublishingScheduler()
		);
		// The conditions list and the index map both rely on every iteration over this key set
		// visiting the views in the same order as the selection list.
		List<ICondition> selectionConditions = listenedViews.keySet().stream()
			.map(DatastoreListStreamedView::getCondition)
			.collect(Collectors.toUnmodifiableList());
		// Indexes are taken from the map's size before each put, so views get 0, 1, 2 in iteration
		// order.
		Map<Integer, AdaptingListOnlyListener.StreamInfo> selectionInfo = new HashMap<>(listenedViews.size());
		listenedViews.keySet().forEach(key ->
			selectionInfo.put(selectionInfo.size(),new AdaptingListOnlyListener.StreamInfo(listenedViews.get(key), key.getFieldMapping()))
		);
		final AdaptingListOnlyListener adaptedListener = new AdaptingListOnlyListener(listener, selectionInfo);
		final CompletionStage<Void> attachment;
		try {
			// If attaching fails, the selection is stopped here, and the caller's catch releases
			// the views.
			attachment = selection.addListener(adaptedListener, selectionConditions, branch, sendInitialView);
		} catch (RuntimeException e) {
			selection.stop();
			throw e;
		}
		return new IStreamListenerRegistration() {
			@Override
			public CompletionStage<Void> getAttachmentProcess() {
				return attachment;
			}

			@Override
			public void close() {
				// Closing detaches the listener, releases the views and then stops the selection.
				selection.removeListener(adaptedListener);
				recordStopUsingViews(listenedViews.keySet(), listViews);
				selection.stop();
			}
		};
	}

	private static <T extends IStreamedView> void recordStopUsingViews(Collection<T> views, IUsageTracker<T> tracker) {
		views.forEach(tracker::release);
	}

	private IStreamListenerRegistration createAggregateRegistration(Map<IStreamedView, StreamingViewId> listenedViews, String branch, boolean sendInitialView, IAsyncCompositeViewListener listener) {
		// With no initial view requested, nothing is published. The views are then neither
		// type-checked nor acquired.
		if (!sendInitialView) {
			// views are not initialised, because we are not sending the current view, we can return no op registration
			return IStreamListenerRegistration.EMPTY_REGISTRATION;
		}
		Map<DatastoreAggStreamedView, StreamingViewId> typedViews = checkAndTypeViews(listenedViews, aggregateViews);
		IInternalDatabase database = BackdoorGetter.access(datastore);
		// A one-time publication through the internal database. Aggregate views are never acquired
		// on this path.
		return OneTimeAggregateFeeder.publishCurrentState(database, typedViews, listener, branch);
	}

	public void startListeningToTransactions() {
		final ViewPartitioningSynchronizer synchronizer = new ViewPartitioningSynchronizer(this);
		// Only a streamer that is not already listening can install the new synchronizer.
		final boolean saved = synchronizerRef.compareAndSet(null, synchronizer);
		if (saved) {
			datastore.getTransactionManager().addTransactionListener(synchronizer);
		} else {
			throw new IllegalStateException("Already listening to transactions");
		}
	}

	public void stopListeningToTransactions() {
		// getAndSet clears the reference, so concurrent stops remove the listener at most once.
		final ViewPartitioningSynchronizer currentSynchronizer = synchronizerRef.getAndSet(null);
		if (currentSynchronizer != null) {
			datastore.getTransactionManager().removeTransactionListener(currentSynchronizer);
		}
	}

	@Override
	public boolean hasViews() {
		// True while either tracker still holds a registered view.
		return !listViews.getTrackedItems().isEmpty() || !aggregateViews.getTrackedItems().isEmpty();
	}


	private DatastoreDataStreamer(IDatastore datastore) {
		this.datastore = datastore;
	}

	IDatastore getDatastore() {
		return datastore;
	}

	/**
	 * Returns the live tracker instance, not a copy.
	 */
	IUsageTracker<DatastoreListStreamedView> getListViews() {
		return listViews;
	}

	IUsageTracker<DatastoreAggStreamedView> getAggregateViews() {
		return aggregateViews;
	}

}
