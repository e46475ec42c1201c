package com.selsaren.concurrent.cancellable.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tracing.impl.Tracing;
import com.ixdaro.tracing.tracer.impl.DelegatingTracer;
import com.ixdaro.tracing.tracer.impl.NoopTracer;

import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

/**
 * Tests that a failing cancellable task reaches its joiner with its own exception, under the default
 * tracer and under an installed one.
 */
public class CancellableForkJoinTaskTest {

	@Test
	public void testFailureIsJoinedWithItsOwnException() {
		assertJoinedWithItsOwnException();
	}

	@Test
	public void testFailureUnderAnInstalledTracerWithoutSpanLevelIsJoinedWithItsOwnException() {
		// Until a span level is set, the tracer starts no span and hands back the null parent span
		Tracing.trySetTracer(new DelegatingTracer(NoopTracer.getInstance()));
		try {
			assertJoinedWithItsOwnException();
		} finally {
			Tracing.clear();
		}
	}

	private static void assertJoinedWithItsOwnException() {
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
