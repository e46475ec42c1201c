package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IMergeableEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues the events of the streams and hands them to its consumers on its own thread. While the
 * consumers work, an event that follows a {@link IMergeableEvent mergeable} event of the same
 * stream is merged into it, so that the consumers receive one event for the whole burst.
 */
public class ConflationEventEngine {

	/** Class logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(ConflationEventEngine.class);

	/** The number of queued events above which the producers wait for the consumers. */
	public static final int MAX_PENDING_EVENTS = 1024;

	/**
	 * A consumer of the conflated events.
	 */
	@FunctionalInterface
	public interface IEventConsumer {

		/**
		 * @param <EventT> the type of the event
		 * @param stream the stream of the event
		 * @param event the event
		 * @param epoch the latest epoch of the conflated events
		 * @return <code>true</code> if the consumer still listens to the stream
		 */
		<EventT> boolean consume(IStream<EventT> stream, EventT event, IEpoch epoch);
	}

	/** A queued event. */
	protected static class PendingEvent {
		/** The stream of the event */
		protected final IStream<?> stream;
		/** The event, merged with the events that followed it */
		protected Object event;
		/** The latest epoch of the merged events */
		protected IEpoch epoch;

		PendingEvent(IStream<?> stream, Object event, IEpoch epoch) {
			this.stream = stream;
			this.event = event;
			this.epoch = epoch;
		}
	}

	/** The pivot of the events */
	protected final IMultiVersionActivePivot pivot;
	/** The consumers */
	protected final List<IEventConsumer> consumers = new CopyOnWriteArrayList<>();
	/** The queued events, guarded by itself */
	protected final Deque<PendingEvent> pending = new ArrayDeque<>();
	/** Whether the consumers are working, guarded by {@link #pending} */
	protected boolean running;

	/**
	 * @param pivot the pivot of the events
	 */
	public ConflationEventEngine(IMultiVersionActivePivot pivot) {
		this.pivot = pivot;
	}

	/**
	 * @param consumer a consumer of the conflated events
	 */
	public void addConsumer(IEventConsumer consumer) {
		consumers.add(consumer);
	}

	/**
	 * Queues an event, merged into the last queued event of its stream when both are mergeable,
	 * and starts the consumers if they are idle.
	 *
	 * @param <EventT> the type of the event
	 * @param stream the stream of the event
	 * @param event the event
	 * @param epoch the epoch of the event
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <EventT> void consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
		synchronized (pending) {
			final PendingEvent last = pending.peekLast();
			if (last != null && last.stream == stream && last.event instanceof IMergeableEvent
					&& event instanceof IMergeableEvent && last.event.getClass() == event.getClass()) {
				last.event = ((IMergeableEvent) last.event).mergeEvents(event);
				last.epoch = epoch;
			} else {
				pending.addLast(new PendingEvent(stream, event, epoch));
			}
			if (!running) {
				running = true;
				final Thread worker = new Thread(this::drain, "conflation-" + pivot.getId());
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	/**
	 * Hands the queued events to the consumers until the queue is empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void drain() {
		while (true) {
			final List<PendingEvent> batch;
			synchronized (pending) {
				if (pending.isEmpty()) {
					running = false;
					pending.notifyAll();
					return;
				}
				batch = new ArrayList<>(pending);
				pending.clear();
				pending.notifyAll();
			}
			for (final PendingEvent event : batch) {
				for (final IEventConsumer consumer : consumers) {
					try {
						consumer.consume((IStream) event.stream, event.event, event.epoch);
					} catch (RuntimeException e) {
						LOGGER.log(Level.SEVERE, "Failed to consume the event " + event.event, e);
					}
				}
			}
		}
	}

	/**
	 * Waits until all the queued events are consumed.
	 */
	public void awaitCurrentAction() {
		synchronized (pending) {
			while (running) {
				waitOnQueue();
			}
		}
	}

	/**
	 * Waits, if too many events are queued, until the consumers take them.
	 */
	public void awaitCurrentActionIfNeeded() {
		synchronized (pending) {
			while (pending.size() >= MAX_PENDING_EVENTS) {
				waitOnQueue();
			}
		}
	}

	private void waitOnQueue() {
		try {
			pending.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the conflation of the events", e);
		}
	}

}
