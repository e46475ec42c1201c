package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of an {@link IStream}, which can be asynchronous.
 *
 * @param <EventT>
 *            Type of the {@link IEvent}s produced by the {@link IStream}
 *
 */
public abstract class AStream<EventT> implements IStream<EventT> {

	/** The associated {@link IActivePivot} */
	protected final IMultiVersionActivePivot pivot;

	/** Whether the stream is enabled */
	public boolean enabled = false;

	/** List of registered {@link IStreamListener} */
	protected final List<IStreamListener> listeners;

	/** Cached listeners */
	protected IStreamListener[] cachedListeners = new IStreamListener[0];

	/** Timestamp of the last time the {@link #cachedListeners} were updated */
	protected long cachedStamp = 0;

	/**
	 * Timestamp of the last time a listener was added/removed. We use a counter instead of the system time in order to
	 * make sure that every change will trigger a cache refresh.
	 */
	protected long listenersStamp = 0;

	/**
	 * Default constructor.
	 */
	protected AStream() {
		this(null);
	}

	/**
	 * Default constructor.
	 */
	protected AStream(IMultiVersionActivePivot pivot) {
		this.pivot = pivot;
		this.listeners = new ArrayList<>();
	}

	/** Generic eventType firing method. */
	protected void sendEvent(EventT event, IEpoch epoch) {
		final IStreamListener[] listenersSnapshot = getListenersSnapshot();
		IAggregatesContinuousQueryEngine engine = null;

		// The engine is held back and notified after every other listener, so handlers have
		// computed dirty locations first. If the snapshot holds several engines, only the last one
		// receives the event.
		for (IStreamListener listener : listenersSnapshot) {
			if (listener instanceof IAggregatesContinuousQueryEngine) {
				// wait for all handlers to compute the dirty locations
				engine = (IAggregatesContinuousQueryEngine) listener;
			} else {
				if (!listener.onEvent(this, event, epoch)) {
					// The loop walks the snapshot array, so removing here does not disturb it.
					// Skipped if another thread has already removed this listener.
					removeListenerIfRegistered(listener);
				}
			}
		}

		if (engine != null) {
			// once dirty locations have been computed, propagate them to the PostProcessors and Estimators
			if (!engine.onEvent(this, event, epoch)) {
				// engine listener has unregistered
				removeListener(engine);
			}
		}
	}

	/** Removes the listener if it is still registered, and notifies it outside the lock. */
	private void removeListenerIfRegistered(IStreamListener listener) {
		synchronized (listeners) {
			if (!listeners.remove(listener)) {
				return;
			}
			listenersStamp++;
			if (listeners.isEmpty()) {
				disable();
			}
		}
		listener.unregistered();
	}

	/** @return the updated snapshot */
	protected IStreamListener[] getListenersSnapshot() {
		synchronized (this.listeners) {
			// Fill the cache if necessary
			if (this.listenersStamp > this.cachedStamp) {
				this.cachedStamp = this.listenersStamp;
				this.cachedListeners = this.listeners.toArray(new IStreamListener[this.listeners.size()]);
			}

			return this.cachedListeners;
		}
	}

	@Override
	public void addListener(IStreamListener listener) {
		synchronized (listeners) {
			// Duplicate registration throws rather than delivering each event twice to one
			// listener.
			if (listeners.contains(listener)) {
				throw new IxdaRoRuntimeException("Cannot register the following listener twice: " + listener);
			}

			listeners.add(listener);
			listenersStamp++;

			// The first listener enables the stream, and removing the last one disables it.
			if (listeners.size() == 1) {
				enable();
			}
		}
	}

	@Override
	public void removeListener(IStreamListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				throw new IxdaRoRuntimeException(
						"Cannot unregister the following listener that has never been registered: " + listener);
			}

			listeners.remove(listener);
			listenersStamp++;

			if (listeners.isEmpty()) {
				disable();
			}
		}

		// notify the listener outside the lock
		listener.unregistered();
	}

	@Override
	public boolean isListenerRegistered(IStreamListener listener) {
		synchronized (listeners) {
			return listeners.contains(listener);
		}
	}

	@Override
	public void disable() {
		this.enabled = false;
	}

	@Override
	public void stop() {
		disable();
		synchronized (listeners) {
			// disable has already run, so the stream stays disabled even when this throws.
			if (!listeners.isEmpty()) {
				throw new IllegalStateException(
						"Stopping the stream but there are still registered listeners: " + listeners);
			}
		}
	}

	@Override
	public void enable() {
		this.enabled = true;
	}

	@Override
	public boolean getIsEnabled() {
		return this.enabled;
	}

}
