package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Builder of a chain of asynchronous steps: each step starts once the work of the previous one has
 * completed. The work of a step is attached to the completer given to it.
 */
public interface ICompleterChain {

	/**
	 * Adds a step made of the tasks returned by the action. The actions added before the next
	 * {@link #andThen()} run in the same step.
	 *
	 * @param action creates the tasks of the step, attached to the given completer
	 * @return this chain
	 */
	ICompleterChain execute(ICompleterAction action);

	/**
	 * Ends the current step: what is added next runs after it.
	 *
	 * @return this chain
	 */
	ICompleterChain andThen();

	/**
	 * Adds a step that runs iterations while they return {@code true}, each iteration starting once
	 * the work attached by the previous one has completed.
	 *
	 * @param loop the iteration
	 * @return this chain
	 */
	ICompleterChain doWhile(ICompleterWhileLoop loop);

	/**
	 * Adds a step that runs iterations while they return tasks, each iteration starting once the
	 * tasks of the previous one have completed.
	 *
	 * @param loop the iteration
	 * @return this chain
	 */
	ICompleterChain runWhile(ICompleterActionLoop loop);

	/**
	 * Builds the task running the chain. Running it does not change the pending count of the parent
	 * of the chain, which it completes once all the steps have completed.
	 *
	 * @return the task running the chain
	 */
	CancellableCountedCompleterWithChildren<?> buildChain();

	/**
	 * Creates the tasks of a step.
	 */
	@FunctionalInterface
	interface ICompleterAction {

		/**
		 * @param completer the completer the tasks must be attached to
		 * @return the tasks to run, created with the given completer as completer
		 */
		Collection<? extends CountedCompleter<?>> run(CancellableCountedCompleterWithChildren<?> completer);
	}

	/**
	 * An iteration of a {@link ICompleterChain#doWhile(ICompleterWhileLoop)} step.
	 */
	@FunctionalInterface
	interface ICompleterWhileLoop {

		/**
		 * @param completer the completer that the work of the iteration must be attached to
		 * @return {@code true} to run another iteration
		 */
		boolean runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}

	/**
	 * An iteration of a {@link ICompleterChain#runWhile(ICompleterActionLoop)} step.
	 */
	@FunctionalInterface
	interface ICompleterActionLoop {

		/**
		 * @param completer the completer the tasks must be attached to
		 * @return the tasks to run, created with the given completer as completer; none ends the loop
		 */
		Collection<? extends CountedCompleter<?>> runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}

}
