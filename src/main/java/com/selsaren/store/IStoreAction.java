package com.selsaren.store;

import java.util.concurrent.CountedCompleter;

/**
 * Functional interface for a procedure that processes a store, asynchronously.
 */
@FunctionalInterface
public interface IStoreAction {
	/**
	 * Submits a task that handles an action on the given store.
	 *
	 * @param caller The task submitting this tasks.
	 * @param partition The store to process.
	 */
	void submit(CountedCompleter<?> caller, final IMultiVersionStore partition);
}
