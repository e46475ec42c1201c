package com.selsaren.concurrent.cancellable.impl;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link CancellableCountedCompleter} that runs a given action and keeps
 * its result.
 */
public class CancellableCountedRunnable<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 51_100L;

	/** Function applied to the completer. */
	private final transient Function<CancellableCountedCompleter<T>, T> action;
	/** The result of the task. */
	private transient T result;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The parent completer.
	 * @param action
	 *            The job to run.
	 */
	private CancellableCountedRunnable(final CountedCompleter<?> parent, final Function<CancellableCountedCompleter<T>, T> action) {
		super(parent);
		this.action = action;
	}

	/**
	 * Factory method for an action computing a result.
	 */
	public static <T> CancellableCountedRunnable<T> computing(final CountedCompleter<?> parent,
			final Function<CancellableCountedCompleter<T>, T> action) {
		return new CancellableCountedRunnable<>(parent, action);
	}

	/**
	 * Factory method for an action without result.
	 */
	public static CancellableCountedRunnable<Void> running(final CountedCompleter<?> parent,
			final Consumer<CancellableCountedCompleter<?>> action) {
		// The consumer is wrapped into a function that returns null, the only value of Void.
		return new CancellableCountedRunnable<>(parent, self -> {
			action.accept(self);
			return null;
		});
	}

	@Override
	protected void computeSafely() throws Throwable {
		// The result is stored only if the action returns normally. If it throws, the previous
		// value stays.
		setRawResult(action.apply(this));
	}

	/**
	 * Sets the result of the task.
	 */
	@Override
	protected void setRawResult(final T result) {
		this.result = result;
	}

	@Override
	public T getRawResult() {
		return this.result;
	}

	/**
	 * Completion is always attempted, even when the action threw, so the parent's pending count
	 * still drops.
	 */
	@Override
	protected void afterCompute(final Throwable t) {
		tryComplete();
	}

}
