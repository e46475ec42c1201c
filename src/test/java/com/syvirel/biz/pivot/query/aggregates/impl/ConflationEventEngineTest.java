/*
 * Checks that the engine conflates events that queue up while its consumer is busy. The consumer
 * blocks on the first event until the test releases it. Meanwhile the test queues more events,
 * waits for the engine to drain them, and compares the sequence it consumed. Mergeable events of
 * the same stream combine through mergeEvents, while events of another stream and events that are
 * not IMergeableEvent are passed on one by one, in arrival order.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IMergeableEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class ConflationEventEngineTest {

	/** Mergeable event: the sum of the merged values. */
	static final class Sum implements IMergeableEvent<Sum> {
		final int value;

		Sum(int value) {
			this.value = value;
		}

		@Override
		public Sum mergeEvents(Sum target) {
			// Merging builds a new event and changes neither input, so Sum2 merged with Sum3 gives
			// Sum5.
			return new Sum(value + target.value);
		}

		@Override
		public String toString() {
			// The assertion compares these strings, so a merged event must print as its total,
			// such as Sum5.
			return "Sum" + value;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type) {
		// The proxy answers getId with "pivot" and every other call with null; the test relies
		// only on that id and on each proxy being a distinct object.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, args) -> m.getName().equals("getId") ? "pivot" : null);
	}

	@Test
	void mergesTheEventsQueuedWhileTheConsumerIsBusyAndKeepsTheOthersInOrder() throws Exception {
		final ConflationEventEngine engine = new ConflationEventEngine(proxy(IMultiVersionActivePivot.class));
		final IStream<Object> stream = proxy(IStream.class);
		final IStream<Object> other = proxy(IStream.class);
		final CountDownLatch busy = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> consumed = new CopyOnWriteArrayList<>();
		engine.addConsumer(new ConflationEventEngine.IEventConsumer() {
			@Override
			public <E> boolean consume(IStream<E> s, E event, IEpoch epoch) {
				// Streams are told apart by identity, as both are proxies of the same interface.
				consumed.add((s == stream ? "a:" : "b:") + event);
				busy.countDown();
				try {
					// Holding the consumer here lets the following events pile up in the engine
					// instead of being consumed one at a time.
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return true;
			}
		});

		engine.consumeEvent(stream, new Sum(1), null);
		// Waiting until the first event is held makes sure the next events are queued while the
		// consumer is busy.
		busy.await();
		engine.consumeEvent(stream, new Sum(2), null);
		engine.consumeEvent(stream, new Sum(3), null);
		engine.consumeEvent(other, new Sum(10), null);
		// A String is not mergeable, so these two equal events must stay two deliveries.
		engine.consumeEvent(stream, "plain", null);
		engine.consumeEvent(stream, "plain", null);
		release.countDown();
		// The assertion needs this to return only after the queued events have been consumed.
		engine.awaitCurrentAction();

		// Sum1 was consumed alone, Sum2 and Sum3 merged into Sum5, Sum10 kept its own stream, and
		// both plain events came through.
		assertEquals(List.of("a:Sum1", "a:Sum5", "b:Sum10", "a:plain", "a:plain"), consumed);
	}

}
