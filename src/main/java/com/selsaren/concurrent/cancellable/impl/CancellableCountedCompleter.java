package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;

/**
 * A CountedCompleter whose work runs under an interruptor shared with its cancellable parent, with
 * this task set as the current task and its own tracing span open. When the interruptor is
 * interrupted, completion takes the exceptional path instead of the regular one.
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T>
		implements
			ICancellableTask {

	/** The serial version UID of the class. */
	private static final long serialVersionUID = 60000L;
	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(CancellableCountedCompleter.class.getName());

	/** Should logs be written upon encountering a suppressed exception. */
	protected static final boolean logSuppressedExceptions = PropertyRegistry
			.getBoolean(IxdaRoProperty.LOG_SUPPRESSED_PROPERTY, true);

	/** Interruptor associated with this task. */
	protected final ExceptionInterruptor interruptor;
	/** Span of the parent Task. Transient. */
	protected final transient Span parentSpan;
	/** Span attached to this completer. */
	private transient Span currentSpan;
	/** Flag indicating if the task has started. */
	private transient boolean startTask;
	/** Trace context of the parent. Transient. */
	protected final transient TraceContext traceContext;

	/**
	 * To be used if a task has no preference on the completion pool.
	 */
	public static final int WHATEVER_POOL = -1;
	/**
	 * The ID of the pool that is preferred to finish this task, or
	 * {@link #WHATEVER_POOL} if there is no preference.
	 */
	protected volatile int preferredCompletionPoolId = WHATEVER_POOL;



	/**
	 * Creates a cancellable completer.
	 * 
	 * @param completer
	 *            The parent task. May be {@code null}. If a
	 *            {@link CancellableCountedCompleter} is found, its interruptor
	 *            is reused.
	 */
	protected CancellableCountedCompleter(final CountedCompleter<?> completer) {
		// Reusing a cancellable parent's interruptor means a failure or cancel in any task of the
		// chain stops every task that shares it.
		this(completer, retrieveInterruptor(completer));
	}

	/**
	 * Creates a cancellable completer.
	 * 
	 * @param completer
	 *            The parent task. May be {@code null}.
	 * @param interruptor
	 *            The used interruptor.
	 */
	protected CancellableCountedCompleter(final CountedCompleter<?> completer, final IInterruptor interruptor) {
		super(completer);
		// Span and trace context are captured on the creating thread, so the span opened in
		// compute hangs under the creator's span even when a different worker runs the task.
		this.parentSpan = Tracing.getTracer().currentSpan();
		this.traceContext = Tracing.getTraceContext();
		// Anything that is not an ExceptionInterruptor, including null, is replaced by a fresh one
		// that nothing else shares.
		this.interruptor = interruptor instanceof ExceptionInterruptor
				? (ExceptionInterruptor) interruptor
				: new ExceptionInterruptor();
	}

	/**
	 * Creates a cancellable completer without parent.
	 * 
	 * @param interruptor
	 *            The used interruptor.
	 */
	protected CancellableCountedCompleter(final IInterruptor interruptor) {
		this(null, interruptor);
	}

	protected static ExceptionInterruptor retrieveInterruptor(final CountedCompleter<?> completer) {
		if (completer instanceof CancellableCountedCompleter) {
			return ((CancellableCountedCompleter<?>) completer).interruptor;
		} else {
			return new ExceptionInterruptor();
		}
	}

	/**
	 * Actual implementation of {@link #compute()}. This is the method to
	 * override when implementing a task. It is already surrounded by a
	 * try/catch.
	 * 
	 * @throws Throwable
	 *             The throwable that interrupted the computation.
	 */
	protected abstract void computeSafely() throws Throwable;

	public void setPreferredCompletionPoolId(final int poolId) {
		// The same ID may be set again. A different second value fails only when assertions are
		// enabled.
		assert preferredCompletionPoolId == WHATEVER_POOL || poolId == preferredCompletionPoolId :
			"The preferred completion pool ID of a completer"
					+ "should not be set more than once.";
		preferredCompletionPoolId = poolId;
	}

	public int getPreferredCompletionPoolId() {
		return preferredCompletionPoolId;
	}

	/**
	 * Code inserted after the task it summoned to finish.
	 * 
	 * @param t
	 *            The potential thrown exception, or {@code null}.
	 *
	 */
	protected void afterCompute(final Throwable t) {
		// Default behavior:
		// Let the call to afterCompute call tryComplete.
		// Override this method if this descendant is also CountedCompleter
		// with other subtasks, and if completion should be done later.
		tryComplete();
	}

	/**
	 * Implements some actual logic on the task.
	 */
	protected void execSafely() throws Throwable {
		computeSafely();
	}

	/**
	 * Code inserted after the task it summoned to finish.
	 * 
	 * @param t
	 *            Exception that may potentially have been thrown by
	 *            {@link #execSafely()}. May be {@code null}.
	 */
	protected void afterExec(final Throwable t) {
		afterCompute(t);
	}

	/**
	 * Contract of {@link ForkJoinTask} requires you never to throw anything, so
	 * this method handles the case of an unchecked exception thrown in
	 * {@link ForkJoinTask#compute()}. To deal with checked exceptions, see
	 * {@link #computeSafely}. At the moment, checked exceptions are just
	 * suppressed and logged, but this behaviour is awkward since we lose the
	 * exception.
	 *
	 * TODO : Rethink how to handle checked exceptions
	 *
	 */
	@Override
	public final void compute() {
		Throwable ex = null;
		// Reset first, so that if the task is skipped, terminateSpan abandons the span instead of
		// ending it.
		startTask = false;
		// Setting the current task
		final ICancellableTask prevTask = pushExecutionContext();
		currentSpan = Tracing.getTracer().startNextSpan(this, traceContext, parentSpan);

		try (final Tracing.IScope scope = Tracing.newScope(currentSpan, parentSpan, traceContext)) {
			// Interruption is checked only here. Interruptions that arrive during execSafely are
			// seen only through checkInterruption.
			startTask = !interruptor.isInterrupted();
			// If the interruptor has been interrupted, prevent computation from happening.
			if (startTask) {
				execSafely();
			} else {
				onCancelledComputation(interruptor.getException());
			}
		} catch (final Throwable t) {
			ex = t;
			// This also interrupts the shared interruptor, so sibling tasks that have not started
			// yet skip their work.
			handleException(t);
		} finally {
			try {
				// Runs after success, failure or cancellation. By default it calls tryComplete,
				// without which the parent's pending count would never reach zero.
				afterExec(ex);
			} catch (final Throwable t) {
				handleException(t);
			} finally {
				// Resetting the task that was set before
				popExecutionContext(prevTask);
			}
		}
	}

	/**
	 * Handles all the thrown exception up to their catching by this method.
	 * At the moment, exceptions are just suppressed and logged, but this
	 * way of doing is unsatisfying.
	 *
	 * TODO : Rethink how to handle exceptions
	 */
	protected void handleException(final Throwable t) {
		// currentSpan is only set once compute has run on this instance.
		if (currentSpan != null) {
			currentSpan.error(t);
		}
		interruptor.interrupt(t);
		onSuppressedException(t);
	}

	/**
	 * If the task is cancelled before its start, a call to this method takes place.
	 * Multi-completers may react to this with various strategies, but by default,
	 * we do nothing special. This method should not rely upon whether the Thread is
	 * interrupted or not : it is already deal with in the {@link #compute} and
	 * {@link #exec} methods.
	 *
	 * @param t the throwable that caused an interruption of the task.
	 */
	protected void onCancelledComputation(final Throwable t) {
		// Do nothing by default
	}

	/**
	 * mayInterruptIfRunning is ignored and this task's ForkJoinTask status is left unchanged. Only
	 * the shared interruptor is interrupted, which affects every task that shares it.
	 */
	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// Always cancel as if mayInterruptIfRunning == true
		return interruptor.interrupt();
	}

	public void cancel(final Throwable cause) {
		interruptor.interrupt(cause);
	}


	public void checkInterruption() throws Throwable {
		interruptor.checkInterruption();
	}

	/**
	 * This method is executed everytime a CountedCompleter completes.
	 * It delegates the actual completion treatment to
	 * {@link #onRegularCompletion(CountedCompleter)} or to
	 * {@link #performExceptionalCompletion(Throwable, CountedCompleter)}
	 * depending on whether an exception has been thrown. This method is final,
	 * and descendants should override the aformentionned methods if they need to.
	 */
	@Override
	public final void onCompletion(final CountedCompleter<?> caller) {
		try {
			// Because the interruptor is shared, a failure in any other task sends this completer
			// down the exceptional path, even if its own work succeeded.
			if (!interruptor.isInterrupted()) {
				final ICancellableTask prevTask = pushExecutionContext();
				try {
					onRegularCompletion(caller);
				} catch (final Throwable ex) {
					handleException(ex);
					// Propagate the exception upwards only if this completer is the last one
					if (!(this.getCompleter() instanceof CancellableCountedCompleter)) {
						completeExceptionally(interruptor.getException());
					}
				} finally {
					popExecutionContext(prevTask);
				}
			} else {
				performExceptionalCompletion(interruptor.getException(), caller);
			}
		} finally {
			terminateSpan();
		}
	}

	/**
	 * <p>
	 *   After the completion of a task, try to complete the associated span.
	 *   {@link Span#end() Terminates} or {@link Span#abandon() abandons}
	 *   the span
	 *   according to whether the task has started or not.
	 * </p>
	 * <p>
	 *   Do nothing if the span currently set is the parent's one.
	 * </p>
	 */
	private void terminateSpan() {
		// A span equal to the parent's belongs to the parent and is left open. A null span has
		// nothing to end.
		if (currentSpan != null && currentSpan != parentSpan) {
			if (startTask == true) {
				currentSpan.end();
			} else {
				/* The task never ran: abandon the span. */
				currentSpan.abandon();
			}
		}
	}

	/**
	 * Actual implementation of {@link #onCompletion(CountedCompleter)}.
	 *
	 * @param t The thrown Throwable.
	 * @param caller The completer that caused the exceptional completion
	 *
	 * Descendants can override it to react accordingly.
	 */
	protected void performExceptionalCompletion(final Throwable t, final CountedCompleter<?> caller) {
		// Reached only when the interruptor is interrupted.
		assert t != null : "Exception should not be null there!";
		// If this is the last task of the series, and t has been thrown, complete this
		// task exceptionally and prevent further processing.
		if (!(this.getCompleter() instanceof CancellableCountedCompleter)) {
			this.completeExceptionally(t);
		} else {
			onExceptionalCompletion(t, caller);
		}
	}

	@Override
	public ExceptionInterruptor getInterruptor() {
		return interruptor;
	}

	/**
	 * Sets this task as the current one.
	 *
	 * @return The task that was current before this call.
	 */
	protected ICancellableTask pushExecutionContext() {
		// saving the previous task to reset it after
		final ICancellableTask prev = CancellationUtils.getCurrentTask();
		// Code running inside this task, for example a CancellableForkJoinTask constructor, picks
		// up this task and its interruptor from here.
		CancellationUtils.setCurrentTask(this);
		return prev;
	}

	protected void popExecutionContext(ICancellableTask prevTask) {
		CancellationUtils.setCurrentTask(prevTask);
	}

	/**
	 * Actual implementation of
	 * {@link #onCompletion(CountedCompleter)}.
	 *
	 * Descendants can override it to react accordingly.
	 *
	 * @param caller see {@link #onCompletion(CountedCompleter)}.
	 *
	 * @throws Throwable Any potential exception thrown by descendants.
	 */
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onCompletion(caller);
	}

	/**
	 * Called when an exception has been suppressed.
	 * Descendants can override this method to react accordingly.
	 */
	protected void onSuppressedException(final Throwable ex) {
		if (logSuppressedExceptions) {
			LOGGER.log(Level.WARNING,
				"Encountered a suppressed exception while executing a CountedCompleter: " + this,
				ex);
		}
	}

	/**
	 * Quietly completes this completer if it is not done yet, otherwise delegates to
	 * {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}.
	 *
	 * @param ex the thrown {@link Throwable}.
	 * @param caller see {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}.
	 * @return {@code false} if this completer was not done yet, otherwise see
	 *         {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}.
	 */
	protected boolean completeExceptionallyIfNeeded(final Throwable ex, final CountedCompleter<?> caller) {
		if (!isDone()) {
			// quietlyComplete marks this completer done normally without a result.
			quietlyComplete();
		} else {
			return super.onExceptionalCompletion(ex, caller);
		}

		// Returning false stops the exceptional completion from spreading to this completer's own
		// completer.
		return false;
	}

}
