package com.selsaren.memory.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests that freeing is deferred until the readers that could still see the freed structure are
 * gone.
 */
public class ActiveCollectorTest {

	@Test
	public void testCleanerWaitsForOlderFencesOnly() {
		final ActiveCollector collector = new ActiveCollector();
		final List<String> freed = new ArrayList<>();

		final Object older = collector.acquireFence();
		collector.register(() -> freed.add("a"));
		final Object newer = collector.acquireFence();
		collector.register(() -> freed.add("b"));
		assertEquals(List.of(), freed);

		// The fence acquired between the registrations holds back "b" only.
		collector.releaseFence(older);
		assertEquals(List.of("a"), freed);
		collector.releaseFence(newer);
		assertEquals(List.of("a", "b"), freed);

		// No fence: freed at once.
		collector.register(() -> freed.add("c"));
		assertEquals(List.of("a", "b", "c"), freed);
		assertThrows(IllegalStateException.class, () -> collector.releaseFence(older));
	}

	@Test
	public void testStoppedCollectorQueuesCleaners() {
		final ActiveCollector collector = new ActiveCollector();
		final List<String> freed = new ArrayList<>();
		collector.stop();
		collector.register(() -> freed.add("a"));
		assertEquals(List.of(), freed);
		collector.start();
		assertEquals(List.of("a"), freed);
		assertSame(ActiveCollector.EMPTY_CLEANER, ActiveCollector.merge(null, ActiveCollector.EMPTY_CLEANER));
	}

}
