/*
 * Checks the memory-sampling switch of the tracking allocator, the cutting of deep stacks in its
 * call tree, and that direct-memory allocators fail cleanly at the reservation limit. The limit
 * test fills the JVM direct-memory reservation with halving steps, checks the allocation throws
 * and that no room appears afterwards, and always gives the reservation back in a finally block.
 */
package com.selsaren.chunk.direct.allocator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.direct.allocator.impl.TrackerNativeMemoryAllocator.Node;
import com.selsaren.chunk.direct.allocator.impl.TrackerNativeMemoryAllocator.Tree;
import com.selsaren.memory.impl.PlatformOperations;

import java.util.concurrent.atomic.LongAdder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests the sampling of the allocations tracked by a {@link TrackerNativeMemoryAllocator}, and the
 * direct memory reserved by the allocators of its package.
 */
public class TrackerNativeMemoryAllocatorTest {

	@Test
	public void testSamplingPercentAboveHundredIsRefusedAndAllocationsGoOn() {
		final TrackerNativeMemoryAllocator allocator = new TrackerNativeMemoryAllocator(new UnsafeNativeMemoryAllocator());
		// A percent above 100 is refused, and the allocate and free that follow must still work.
		assertThrows(IllegalArgumentException.class, () -> allocator.jmxStartMemorySampling("200"));
		allocator.freeMemory(allocator.allocateMemory(64, 0), 64, 0);

		allocator.jmxStartMemorySampling("100");
		allocator.freeMemory(allocator.allocateMemory(64, 0), 64, 0);
		// Sampling is stopped so that it does not carry over to later tests.
		allocator.stopMemorySampling();
	}

	@Test
	public void testDeepStackIsCutWithAMarker() {
		final StackTraceElement[] stack = new StackTraceElement[10];
		for (int i = 0; i < stack.length; i++) {
			stack[i] = new StackTraceElement("Caller", "method" + i, "Caller.java", i);
		}
		final Tree<StackTraceElement, LongAdder> tree = new Tree<>(null, new LongAdder());
		// With these arguments the ten frames are not all kept: the path below the root is four
		// single-child nodes, the last a marker node.
		TrackerNativeMemoryAllocator.contributeStackTraceToTree(stack, tree, 0, 3, 1L);

		Node<StackTraceElement, LongAdder> node = tree.root;
		for (int depth = 0; depth < 4; depth++) {
			assertEquals(1, node.children.size(), "children at depth " + depth);
			node = node.children.values().iterator().next();
		}
		// The marker is a made-up frame whose class name ends with "more elements", and it has no
		// children.
		assertTrue(node.key.getClassName().endsWith("more elements"), node.key.toString());
		assertTrue(node.children.isEmpty());
	}

	@Test
	public void testAllocationRefusedAtTheLimitKeepsTheReservations() {
		assertRefusedAtTheLimit(() -> new UnsafeAllocator(4096).allocate());
		assertRefusedAtTheLimit(() -> new MmapNativeMemoryAllocator().allocateMemory(4096, 0));
	}

	/** Reserves all the direct memory left, then checks the allocation fails and frees no room. */
	private static void assertRefusedAtTheLimit(final Executable allocation) {
		long reserved = 0L;
		try {
			// Starts with the largest int step and halves it after each refused reservation, so
			// the loop stops only once even one byte cannot be reserved.
			for (int step = Integer.MAX_VALUE; step > 0;) {
				try {
					PlatformOperations.reserveDirectMemory(step);
					reserved += step;
				} catch (OutOfMemoryError e) {
					step /= 2;
				}
			}
			assertThrows(OutOfMemoryError.class, allocation);
			// If the failed allocation had released any reservation, this 4096-byte reservation
			// would now succeed.
			assertThrows(OutOfMemoryError.class, () -> PlatformOperations.reserveDirectMemory(4096));
		} finally {
			// Unreserve takes an int, so the total is released in slices of at most
			// Integer.MAX_VALUE; for example, 3,000,000,000 bytes are released as 2,147,483,647
			// then 852,516,353.
			for (; reserved > 0; reserved -= Integer.MAX_VALUE) {
				PlatformOperations.unreserveDirectMemory((int) Math.min(reserved, Integer.MAX_VALUE));
			}
		}
	}

}
