/*
 * Checks that a CompleterChain runs its steps in order, each one after every task forked by the
 * one before has finished, and that a failing task stops the chain and completes the parent with
 * its exception. Tasks record events in a shared list, and each test checks the order of the
 * events.
 */
package com.selsaren.concurrent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;

import org.junit.jupiter.api.Test;

/**
 * Tests that the steps of a {@link CompleterChain} wait for the work of the previous ones, and that a
 * failure stops the chain and reaches the caller.
 */
public class CompleterChainTest {

	/**
	 * Tasks run on pool threads, so the list must accept concurrent adds.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	/**
	 * @return a task attached to the given completer that records an event when it runs
	 */
	private CountedCompleter<?> task(final CountedCompleter<?> completer, final String event) {
		return new CancellableCountedCompleter<Void>(completer) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() throws InterruptedException {
				// The delay makes a step that did not wait for the previous one record its event
				// too early.
				Thread.sleep(5);
				events.add(event);
			}
		};
	}

	@Test
	void runsEachStepAfterTheWorkOfThePreviousOne() {
		// A one-slot array lets the lambda keep its iteration count between calls.
		final int[] iterations = {0};
		CompleterChain.headless()
				.doWhile(completer -> {
					final int i = iterations[0]++;
					// Returning false ends the loop, so exactly two iterations fork a task: loop0
					// then loop1.
					if (i == 2) {
						return false;
					}
					CompleterChain.fork(completer, Collections.singleton(task(completer, "loop" + i)));
					return true;
				})
				.execute(completer -> List.of(task(completer, "a"), task(completer, "b")))
				.andThen()
				.execute(completer -> {
					this.events.add("last");
					return Collections.emptyList();
				})
				.buildChain()
				.invoke();

		// a and b run in parallel, so only their set is checked, between the loop events and
		// "last".
		assertEquals(List.of("loop0", "loop1"), this.events.subList(0, 2));
		assertTrue(this.events.subList(2, 4).containsAll(List.of("a", "b")));
		assertEquals("last", this.events.get(4));
	}

	@Test
	void aFailingStepStopsTheChainAndCompletesTheParentExceptionally() {
		final CompletionSync sync = new CompletionSync();
		final CancellableCountedCompleterWithChildren<?> chain = CompleterChain.from(sync)
				.execute(completer -> List.of(new CancellableCountedCompleter<Void>(completer) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() {
						throw new IllegalStateException("step failure");
					}
				}))
				.andThen()
				.execute(completer -> {
					this.events.add("after failure");
					return Collections.emptyList();
				})
				.buildChain();
		// The chain runs asynchronously, and the sync object carries its outcome back to this
		// thread.
		chain.fork();

		// awaitCompletion rethrows the failure of the step's task.
		final IllegalStateException failure = assertThrows(IllegalStateException.class, sync::awaitCompletion);
		assertTrue(failure.getMessage().contains("step failure"));
		// The second step never ran, so it recorded nothing.
		assertTrue(this.events.isEmpty());
	}

}
