package com.selsaren.store.impl;

import com.selsaren.store.ISelectionManager;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import com.selsaren.util.impl.QfsArrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Manage related selections.
 *
 */
public class SelectionManager {

	/**
	 * The stores that we need links to.
	 * For each store, we keep the series of stores we reach from it, going through the references.
	 */
	protected final int[][] reachedStores;

	/**
	 * A list of listeners for the selection.
	 */
	protected final List<IContinuousCompositeSelection> listeners;

	/**
	 * User-provided selection change listener.
	 */
	protected final ISelectionManager.ISelectionChangeListener userSelectionChangeListener;

	/**
	 * Internal selection listener.
	 */
	protected final ISelectionManager.ISelectionChangeListener selectionChangeListener;

	/**
	 * Handler for exceptions raised by listeners.
	 */
	protected final IListenersExceptionsHandler listenersExceptionsHandler;

	/** For each store, the selections reachable by that store */
	protected final AtomicReferenceArray<IContinuousCompositeSelection[]> continuousSelectionsPerStore;

	/**
	 * Constructor.
	 */
	public SelectionManager(int[][] reachedStores, ISelectionManager.ISelectionChangeListener selectionChangeListener, IListenersExceptionsHandler listenersExceptionsHandler) {
		// Row i lists the store ids reached from store i; the per-store table below is sized to
		// match, so store ids must be below reachedStores.length.
		this.reachedStores = reachedStores;
		this.listeners = Collections.synchronizedList(new ArrayList<>());
		this.userSelectionChangeListener = selectionChangeListener;
		// The table is recomputed before the user listener runs, so the user callback sees the
		// updated per-store selections.
		this.selectionChangeListener = () -> {
			recomputeListenersPerStore();
			selectionChangeListener.onSelectionChanged();
		};
		this.listenersExceptionsHandler = listenersExceptionsHandler;
		this.continuousSelectionsPerStore = new AtomicReferenceArray<>(this.reachedStores.length);
	}

	/**
	 * Creates a comparator.
	 *
	 * @return a comparator
	 */
	private static Comparator<IContinuousCompositeSelection> createSelectionComparator() {
		// Order the selection by descending priority
		return Comparator
				.comparingInt(IContinuousCompositeSelection::getPriority)
				.reversed();
	}

	/**
	 * Returns an unmodifiable collection of all registered listeners.
	 *
	 * Note that the result collection is automatically updated with any registration or un-registration.
	 *
	 * @return an unmodifiable collection of all registered listeners.
	 */
	public Collection<IContinuousCompositeSelection> getListeners() {
		return Collections.unmodifiableCollection(this.listeners);
	}

	/**
	 * Register a continuous selection.
	 *
	 * @param ccSelection a continuous combined selection
	 */
	public void register(IContinuousCompositeSelection ccSelection) {
		// Add and sort share one lock, so the list never appears unsorted to code that iterates it
		// under the same lock. List.sort is stable, so equal priorities keep registration order.
		synchronized (this.listeners) {
			this.listeners.add(ccSelection);
			this.listeners.sort(createSelectionComparator());
		}
	}

	/**
	 * Unregister a continuous selection.
	 *
	 * @param selection a selection
	 */
	public void unregister(IContinuousCompositeSelection selection) {
		// Removal does not recompute the per-store table; that happens only when
		// selectionChangeListener fires.
		if (!this.listeners.remove(selection)) {
			throw new IllegalStateException(
					"Trying to unregister a non-registered selection: " + selection);
		}
	}

	/**
	 * Recompute the per store selection table.
	 */
	protected void recomputeListenersPerStore() {
		final int numStores = this.reachedStores.length;
		final Collection<IContinuousCompositeSelection>[] creationListenersPerStore = QfsArrays.genericArray(Collection.class, numStores);
		for (int i = 0; i < numStores; i++) {
			// Sets, because a selection reaching a store through several enabled sub-selections
			// must appear once.
			creationListenersPerStore[i] = new HashSet<>();
		}
		// Iterating a synchronized list requires holding its lock, or a concurrent register could
		// make the iteration fail.
		synchronized (this.listeners) {
			for (IContinuousCompositeSelection cs : this.listeners) {
				for (int id = 0; id < cs.getSelectionCount(); ++id) {
					// Disabled sub-selections contribute no stores.
					if (cs.isEnabled(id)) {
						final int[] reachedStoreIds = this.reachedStores[cs.getBaseStoreId(id)];
						for (int reached : reachedStoreIds) {
							creationListenersPerStore[reached].add(cs);
						}
					}
				}
			}
		}
		// Slots are published one by one after the build, so a concurrent reader may briefly see
		// some stores updated and others not.
		for (int i = 0; i < numStores; i++) {
			this.continuousSelectionsPerStore.set(i, creationListenersPerStore[i].toArray(new IContinuousCompositeSelection[0]));
		}
	}

	/**
	 * Compute the list of listeners to notify for a given list of store IDs.
	 *
	 * @param storeIds a list of store IDs
	 * @return a list of continuous selections to notify
	 */
	protected List<IContinuousCompositeSelection> getContinuousSelectionsToNotify(int[] storeIds) {
		// Slots stay null until the first recompute and are skipped. Selections with no
		// sub-selections are added for every store list.
		final Stream<IContinuousCompositeSelection> selectionStream = Stream.concat(
				IntStream.of(storeIds)
						.mapToObj(this.continuousSelectionsPerStore::get)
						.filter(Objects::nonNull)
						.flatMap(Stream::of),
						this.listeners.stream().filter(s -> s.getSelectionCount()==0));
		// distinct removes selections found through several stores; sorting restores descending
		// priority, which the per-store arrays do not keep.
		// The stream is lazy and reads the synchronized list only here, so it is consumed under
		// the list lock.
		synchronized (this.listeners) {
			return selectionStream
					.distinct()
					.sorted(createSelectionComparator())
					.collect(Collectors.toList());
		}
	}

	public ISelectionManager.ISelectionChangeListener getSelectionChangeListener() {
		return this.selectionChangeListener;
	}

	public IListenersExceptionsHandler getListenersExceptionsHandler() {
		return this.listenersExceptionsHandler;
	}
}
