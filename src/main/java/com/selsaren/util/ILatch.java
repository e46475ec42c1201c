package com.selsaren.util;

/**
 * A counter of running tasks that runs a completion action once every task is done and no more
 * task is expected.
 */
public interface ILatch {

	/** Registers a running task. */
	void increment();

	/** Signals the end of a registered task. */
	void decrement();

	/**
	 * Sets the action run on completion.
	 *
	 * @param completion the action
	 */
	void setCompletion(Runnable completion);

	/**
	 * Declares that no more task is expected and waits until every registered task is done and
	 * the completion action has run.
	 */
	void awaitCompletion();

	/**
	 * Declares that no more task is expected, without waiting: the completion action runs when the
	 * last task ends, or now if none runs.
	 */
	void shutdown();

}
