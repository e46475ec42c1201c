package com.selsaren.util.impl;

import java.util.function.Supplier;

/**
 * An object created on first need. Until then, {@link #getValue()} gives a default value, so that
 * readers that only look at the object do not create it.
 *
 * @param <T> the type of the object
 */
public class LazyObject<T> implements Supplier<T> {

	/** Creates the object. */
	protected final Supplier<? extends T> factory;

	/** The value given while the object is not created. */
	protected final T defaultValue;

	/** The object, once created. */
	protected volatile T value;

	/**
	 * Constructor.
	 *
	 * @param factory creates the object
	 * @param defaultValue the value given while the object is not created
	 */
	public LazyObject(final Supplier<? extends T> factory, final T defaultValue) {
		this.factory = factory;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the object, creating it on the first call.
	 *
	 * @return the object
	 */
	@Override
	public T get() {
		T result = value;
		if (result == null) {
			synchronized (this) {
				result = value;
				if (result == null) {
					result = factory.get();
					value = result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the object if it was created, the default value otherwise.
	 *
	 * @return the object or the default value
	 */
	public T getValue() {
		final T result = value;
		return result != null ? result : defaultValue;
	}

}
