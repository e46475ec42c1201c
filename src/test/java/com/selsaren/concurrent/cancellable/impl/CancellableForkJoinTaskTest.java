package com.selsaren.concurrent.cancellable.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

/**
 * Tests that a failing cancellable task reaches its joiner with its own exception under the default
 * tracer.
 */
public class CancellableForkJoinTaskTest {

	@Test
	public void testFailureIsJoinedWithItsOwnException() {
		final CancellableRecursiveTask<Integer> task = new CancellableRecursiveTask<Integer>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Integer compute() {
				throw new IllegalStateException("boom");
			}
		};
		ForkJoinPool.commonPool().execute(task);
		final IllegalStateException error = assertThrows(IllegalStateException.class, task::join);
		assertTrue(error.getMessage().contains("boom"), error.getMessage());
	}

}
