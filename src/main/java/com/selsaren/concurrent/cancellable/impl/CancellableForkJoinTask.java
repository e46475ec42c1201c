package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeoutException;

import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.TraceContext;

/**
 * Abstract class for cancellable fork join tasks. This class embed an {@link IInterruptor} and handle
 * the cancellation of the fork join task when this one is interrupted.
 * 
 */
public abstract class CancellableForkJoinTask<T> extends ForkJoinTask<T> implements ICancellableTask {

	/** The serial version UID of the class. */
	private static final long serialVersionUID = 1L;

	/** Interruptor associated to this task. */
	protected final IInterruptor interruptor;

	/** Span currently running. */
	protected final transient Span parentSpan;

	/** Current trace context. */
	protected final transient TraceContext traceContext;

	/**
	 * The previous task executed before this one. This ensures the fact that after this task ends,
	 * the previous task has been set as the current task. WARNING : this value does not have to be
	 * static and untouched because there may be several forkjoin computations (multi-threaded).
	 */
	protected ICancellableTask previousTask;

	/** Constructor. */
	protected CancellableForkJoinTask() {
		this(new ExceptionInterruptor());
	}

	/**
	 * Constructor.
	 *
	 * @param interruptor used to cancel the task, unless a current task provides its own.
	 */
	protected CancellableForkJoinTask(final IInterruptor interruptor) {
		// When created while another cancellable task is current, the given interruptor is ignored
		// and that task's one is shared, so cancelling it stops this task too.
		final ICancellableTask parentTask = CancellationUtils.getCurrentTask();
		this.parentSpan = Tracing.getTracer().currentSpan();
		this.traceContext = Tracing.getTraceContext();
		if (parentTask == null) {
			this.interruptor = interruptor;
		} else {
			this.interruptor = parentTask.getInterruptor();
		}
	}

	@Override
	protected final boolean exec() {
		// An interruptor that is already interrupted cancels this task instead of running it.
		// Joining it then throws CancellationException.
		if (!interruptor.isInterrupted()) {
			// Saving the previous task to reset it after
			pushExecutionContext();
			Span span = Tracing.getTracer().startNextSpan(this, traceContext, parentSpan);
			try (Tracing.IScope scope = Tracing.newScope(span, parentSpan, traceContext)) {
				return executeTask();
			} catch (final Throwable t) {
				// The span, if any, is marked failed before the rethrow, which lets ForkJoinTask
				// record the exception for joiners.
				if (span != null) {
					span.error(t);
				}
				throw t;
			} finally {
				popExecutionContext();
				// The parent's span belongs to the caller and is left open.
				if (span != null && span != parentSpan) {
					span.end();
				}
			}
		} else {
			super.cancel(false);
			return true;
		}
	}

	/**
	 * Run the task execution code. This method is called by {@link #exec()} in a Scope context within
	 * an active Span.
	 *
	 * @return See {@link ForkJoinTask#exec()}.
	 */
	protected abstract boolean executeTask();

	/**
	 * Saves the current task and sets this one as the current task.
	 */
	protected void pushExecutionContext() {
		// A single slot per instance, filled and cleared around the one run of exec.
		previousTask = CancellationUtils.getCurrentTask();
		CancellationUtils.setCurrentTask(this);
	}

	/**
	 * Restores the previously saved current task.
	 */
	protected void popExecutionContext() {
		CancellationUtils.setCurrentTask(previousTask);
		previousTask = null;
	}

	/**
	 * This method is called when the task should be canceled. If the given parameter is {@code true}
	 * and that the task is running, its execution stops. If the task the task still has not begun, it
	 * will never begin.
	 *
	 * @param mayInterruptIfRunning {@code true} if the thread executing this task should be
	 *     interrupted; otherwise, in-progress tasks are allowed to complete.
	 */
	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// Only a true flag interrupts the shared interruptor, which also affects other tasks that
		// share it. With false, only this task's status changes.
		if (mayInterruptIfRunning) {
			interruptor.interrupt();
		}
		return super.cancel(mayInterruptIfRunning);
	}

	public void checkInterruption() throws CancellationException {
		interruptor.checkInterruption();
	}

	@Override
	public IInterruptor getInterruptor() {
		return interruptor;
	}

	/** Interruptor that interrupts once a given time is reached. */
	public static class TimedInterruptor extends ExceptionInterruptor {

		/** Time of interruption (UNIX millis). */
		protected final long interruptionTime;

		/**
		 * Constructor.
		 * 
		 * @param interruptionTime UNIX millis from which the interruptor is interrupted.
		 */
		public TimedInterruptor(final long interruptionTime) {
			this.interruptionTime = interruptionTime;
		}

		@Override
		public void checkInterruption() throws CancellationException {
			interruptIfTimeout();
			super.checkInterruption();
		}

		@Override
		public Throwable getException() {
			interruptIfTimeout();
			return super.getException();
		}

		@Override
		public boolean isInterrupted() {
			interruptIfTimeout();
			return super.isInterrupted();
		}

		/**
		 * Interrupts with a {@link TimeoutException} as soon as
		 * {@link #interruptionTime} is reached, unless already interrupted.
		 */
		protected void interruptIfTimeout() {
			// Time is checked on each query rather than by a timer, so the timeout takes effect at
			// the next check. An existing exception is kept as the cause.
			if (this.exception == null && System.currentTimeMillis() >= interruptionTime) {
				interrupt(TimeoutException::new);
			}
		}
	}

}
