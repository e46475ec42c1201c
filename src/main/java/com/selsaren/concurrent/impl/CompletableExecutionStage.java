package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.function.Function;

/**
 * A completer without work of its own, that tasks are attached to, and whose completion is also
 * exposed as a {@link CompletionStage}.
 *
 * @param <T> the type of the result
 */
public class CompletableExecutionStage<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 1L;

	/** Computes the result from the completer that completed this stage. */
	protected final transient Function<CountedCompleter<?>, T> resultExtractor;

	/** The stage exposing the completion. */
	protected final transient CompletableFuture<T> future = new CompletableFuture<>();

	/** The result. */
	protected T result;

	/**
	 * Constructor.
	 *
	 * @param resultExtractor computes the result from the completer that completed this stage
	 */
	protected CompletableExecutionStage(final Function<CountedCompleter<?>, T> resultExtractor) {
		super((CountedCompleter<?>) null);
		this.resultExtractor = resultExtractor;
	}

	/**
	 * @return a stage without result, completed when its attached tasks are
	 */
	public static CompletableExecutionStage<Void> justComplete() {
		return new CompletableExecutionStage<>(caller -> null);
	}

	/**
	 * @return a stage whose result is the result of its only child
	 */
	@SuppressWarnings("unchecked")
	public static <T> CompletableExecutionStage<T> singleChildIdentity() {
		final CompletableExecutionStage<T>[] self = new CompletableExecutionStage[1];
		self[0] = new CompletableExecutionStage<>(caller -> caller == self[0] ? null : (T) caller.getRawResult());
		return self[0];
	}

	/**
	 * @return the stage exposing the completion of this completer
	 */
	public CompletionStage<T> toCompletableStage() {
		return this.future;
	}

	@Override
	protected void computeSafely() {
		// No work of its own
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		this.result = this.resultExtractor.apply(caller);
		this.future.complete(this.result);
	}

	@Override
	protected void performExceptionalCompletion(final Throwable t, final CountedCompleter<?> caller) {
		this.future.completeExceptionally(t);
		super.performExceptionalCompletion(t, caller);
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		this.future.completeExceptionally(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		final boolean cancelled = super.cancel(mayInterruptIfRunning);
		this.future.completeExceptionally(this.interruptor.getException());
		return cancelled;
	}

	@Override
	public void cancel(final Throwable cause) {
		super.cancel(cause);
		this.future.completeExceptionally(this.interruptor.getException());
	}

	@Override
	public T getRawResult() {
		return this.result;
	}

	@Override
	protected void setRawResult(final T t) {
		this.result = t;
	}

}
