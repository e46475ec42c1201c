package com.ixdaro.concurrent.util.impl;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * Simple lazy initializer object that implements the double-checked locking pattern and using an
 * atomic reference.
 *
 * @param <T> type of the lazily initialized value.
 */
public class DoubleCheckedLockingLazyInitializer<T> {

	/**
	 * A private marker for "not initialized" instead of null, so a supplier that returns null
	 * still counts as initialized and is never called again.
	 */
	private static final Object TOMBSTONE = new Object();

	private final AtomicReference<Object> ref =
			new AtomicReference<>(DoubleCheckedLockingLazyInitializer.TOMBSTONE);

	/**
	 * Not final: it is read and cleared only under the monitor in get().
	 */
	private Supplier<T> supplier;

	/**
	 * Constructor.
	 *
	 * @param supplier the {@link Supplier} to use exactly once. Cannot be {@code null}.
	 */
	public DoubleCheckedLockingLazyInitializer(@NonNull Supplier<T> supplier) {
		super();
		this.supplier = supplier;
	}

	/**
	 * Checks if the value is already initialized or not.
	 *
	 * @return whether the value has been initialized.
	 */
	public boolean isInitialized() {
		return this.ref.getAcquire() != TOMBSTONE;
	}

	/**
	 * Returns the value either from a previous initialization or by using the internal
	 * {@link Supplier}.
	 *
	 * @return the value to return
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		// Found in a happens-before edge
		Object localValue = this.ref.getAcquire();

		// Once set, later calls return after a single acquire read and never take the monitor.
		if (localValue == TOMBSTONE) {
			synchronized (this) {
				// Once again, found in a happens-before edge in case
				// we found it the second time, do not use the supplier!
				localValue = this.ref.getAcquire();

				if (localValue == TOMBSTONE) {
					// Called under the monitor, so concurrent first callers run the supplier at
					// most once. If it throws, ref keeps the marker and the supplier is kept, so
					// the next get() tries again.
					localValue = this.supplier.get();

					// Time to clean the supplier so that it can be
					// garbage collected later
					this.supplier = null;

					// Push to a happens-before edge
					this.ref.setRelease(localValue);
				}
			}
		}

		return (T) localValue;
	}

	@Override
	public String toString() {
		final Object localValue = this.ref.getAcquire();
		return localValue == TOMBSTONE ? "UNINITIALIZED" : "{" + "value=" + localValue + "}";
	}

}
