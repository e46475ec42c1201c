/*
 * Wraps a fork-join task so it runs under the tracing span and context captured when the wrapper
 * was built. The constructor records the caller's current span and trace context. Later, exec
 * starts a next span from them, opens a scope with that state and runs the wrapped task's
 * non-public doExec through reflection. Result, completion, cancellation, unfork and
 * reinitialization calls go to the wrapped task, which holds the real state. An exception it
 * records is tagged as an error and also completes this wrapper exceptionally.
 */
package com.ixdaro.concurrent.tracing.impl;

import com.ixdaro.tracing.impl.Tracing;
import com.ixdaro.tracing.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;

/**
 * {@link ForkJoinTask} implementation that handles trace transfer between threads.
 *
 * @param <T> the type of the {@link Future} result.
 */
final class TraceableForkJoinTask<T> extends ForkJoinTask<T> {

	private static final long serialVersionUID = 60_000L;

	private static final Logger LOGGER = Logger.getLogger(
			TraceableForkJoinTask.class.getSimpleName());

	private static final Method FORKJOIN_TASK_EXEC_METHOD;

	static {
		final Method doExecMethod = ReflectionUtils.findMethod(ForkJoinTask.class, "doExec");
		ReflectionUtils.makeAccessible(doExecMethod);
		FORKJOIN_TASK_EXEC_METHOD = doExecMethod;
	}

	/** The delegated {@link ForkJoinTask} */
	private final ForkJoinTask<T> delegate;

	/** The parent span */
	private final transient Span parentSpan;

	/** The <i>Distributed Context Propagation</i> context */
	private final transient TraceContext traceContext;

	/**
	 * Constructor.
	 *
	 * @param delegate the delegate {@link ForkJoinTask}. Cannot be null
	 */
	public TraceableForkJoinTask(ForkJoinTask<T> delegate) {
		super();
		this.delegate = delegate;
		// Captured on the submitting thread, because exec may run later on a worker thread whose
		// own tracing state differs.
		this.parentSpan = Tracing.getTracer().currentSpan();
		this.traceContext = Tracing.getTraceContext();
	}

	@Override
	protected boolean exec() {
		final Span span = Tracing.getTracer().startNextSpan(this.delegate, this.traceContext, this.parentSpan);

		try (Tracing.IScope scope = Tracing.newScope(span, this.parentSpan, this.traceContext)) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Executing ForkJoinTask" + this.delegate.getClass().getSimpleName()
						+ " (based on " + FORKJOIN_TASK_EXEC_METHOD.getDeclaringClass().getSimpleName()
						+ ").");
			}
			ReflectionUtils.invokeMethod(FORKJOIN_TASK_EXEC_METHOD, this.delegate);

			// On success only the delegate's isDone is returned; the value stays in the delegate
			// and is read through getRawResult.
			if (this.delegate.getException() != null) {
				Tracing.safelyTagError(this.delegate.getException());
				super.completeExceptionally(this.delegate.getException());
			}

			return this.delegate.isDone();
		} finally {
			// The tracer may return the parent span itself; it is ended only when a distinct span
			// was started, so the caller's span stays open.
			if (span != this.parentSpan) {
				span.end();
			}
		}
	}

	@Override
	protected void setRawResult(T value) {
		// Nothing to do, the result is held by the delegate
	}

	@Override
	public T getRawResult() {
		return this.delegate.getRawResult();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return this.delegate.cancel(mayInterruptIfRunning);
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		this.delegate.completeExceptionally(ex);
	}

	@Override
	public void complete(T value) {
		this.delegate.complete(value);
	}

	@Override
	public void reinitialize() {
		this.delegate.reinitialize();
	}

	@Override
	public boolean tryUnfork() {
		return this.delegate.tryUnfork();
	}

}
