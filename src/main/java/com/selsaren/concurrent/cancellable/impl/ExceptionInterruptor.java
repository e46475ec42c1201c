package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Supplier;

/**
 * {@link IInterruptor} that keeps the first exception that interrupted it.
 */
public class ExceptionInterruptor implements IInterruptor {

	/** Updater of {@link #exception}. */
	private static final AtomicReferenceFieldUpdater<ExceptionInterruptor, Throwable> EXCEPTION =
			AtomicReferenceFieldUpdater.newUpdater(ExceptionInterruptor.class, Throwable.class, "exception");

	/** The exception that interrupted this interruptor, {@code null} while not interrupted. */
	protected volatile Throwable exception;

	/** The callbacks to run on interruption, {@code null} once they have run. */
	protected List<Runnable> callbacks = new ArrayList<>();

	@Override
	public boolean isInterrupted() {
		return this.exception != null;
	}

	@Override
	public boolean interrupt() {
		return interrupt(() -> new CancellationException("The task was cancelled."));
	}

	@Override
	public boolean interrupt(final Throwable cause) {
		if (cause == null) {
			throw new NullPointerException("The cause of an interruption cannot be null.");
		}
		if (!EXCEPTION.compareAndSet(this, null, cause)) {
			return false;
		}
		final List<Runnable> toRun;
		synchronized (this) {
			toRun = this.callbacks;
			this.callbacks = null;
		}
		for (final Runnable callback : toRun) {
			callback.run();
		}
		return true;
	}

	/**
	 * Registers a callback run once when this interruptor is interrupted, or at once if it already is.
	 *
	 * @param callback the callback
	 */
	public void registerCallbackOnInterruption(final Runnable callback) {
		synchronized (this) {
			if (this.callbacks != null) {
				this.callbacks.add(callback);
				return;
			}
		}
		callback.run();
	}

	/**
	 * Interrupts with an exception created only if the interruptor is not interrupted yet.
	 *
	 * @param causeSupplier creates the cause of the interruption
	 * @return {@code true} if this call interrupted the interruptor
	 */
	public boolean interrupt(final Supplier<? extends Throwable> causeSupplier) {
		return this.exception == null && interrupt(causeSupplier.get());
	}

	@Override
	public Throwable getException() {
		return this.exception;
	}

	@Override
	public void checkInterruption() throws CancellationException {
		final Throwable cause = this.exception;
		if (cause != null) {
			if (cause instanceof CancellationException) {
				throw (CancellationException) cause;
			}
			final CancellationException ce = new CancellationException("The task was interrupted: " + cause);
			ce.initCause(cause);
			throw ce;
		}
	}

	@Override
	public String toString() {
		final Throwable cause = this.exception;
		return getClass().getSimpleName() + (cause == null ? "[running]" : "[interrupted by " + cause + "]");
	}

}
