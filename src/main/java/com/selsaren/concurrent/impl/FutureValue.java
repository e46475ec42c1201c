package com.selsaren.concurrent.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} whose value or failure is set once by the code that computes it. It cannot be
 * cancelled.
 *
 * @param <V> the type of the value
 */
public class FutureValue<V> implements Future<V> {

	/** Released once the value or the failure is set. */
	protected final CountDownLatch done = new CountDownLatch(1);

	/** The value. */
	protected volatile V value;

	/** The failure. */
	protected volatile Throwable exception;

	/** Constructor of a future whose value is set later. */
	public FutureValue() {}

	/**
	 * Constructor of a future already holding its value.
	 *
	 * @param value the value
	 */
	public FutureValue(final V value) {
		setValue(value);
	}

	/**
	 * Constructor of a future already holding its failure.
	 *
	 * @param exception the failure
	 */
	public FutureValue(final Throwable exception) {
		setException(exception);
	}

	/**
	 * Sets the value, if neither the value nor the failure is set yet.
	 *
	 * @param value the value
	 */
	public synchronized void setValue(final V value) {
		if (this.done.getCount() > 0) {
			this.value = value;
			this.done.countDown();
		}
	}

	/**
	 * Sets the failure, if neither the value nor the failure is set yet.
	 *
	 * @param exception the failure
	 */
	public synchronized void setException(final Throwable exception) {
		if (this.done.getCount() > 0) {
			this.exception = exception;
			this.done.countDown();
		}
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return this.done.getCount() == 0;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		this.done.await();
		return report();
	}

	@Override
	public V get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!this.done.await(timeout, unit)) {
			throw new TimeoutException("No value after " + timeout + " " + unit);
		}
		return report();
	}

	/**
	 * @return the value
	 * @throws ExecutionException wrapping the failure, if any
	 */
	protected V report() throws ExecutionException {
		final Throwable failure = this.exception;
		if (failure != null) {
			throw new ExecutionException(failure);
		}
		return this.value;
	}

}
