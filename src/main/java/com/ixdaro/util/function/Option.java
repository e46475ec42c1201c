package com.ixdaro.util.function;

import java.util.NoSuchElementException;

/**
 * The result of an attempt: either "ok" with a value, which may be {@code null}, or empty when the
 * attempt failed. Unlike {@link java.util.Optional}, a successful attempt may give {@code null}.
 *
 * @param <T> the type of the value
 */
public final class Option<T> {

	/** The empty option */
	private static final Option<?> EMPTY = new Option<>(false, null);

	/** Whether the attempt succeeded */
	private final boolean ok;
	/** The value of a successful attempt */
	private final T value;

	private Option(final boolean ok, final T value) {
		this.ok = ok;
		this.value = value;
	}

	/**
	 * @param value the value, which may be {@code null}
	 * @param <T> the type of the value
	 * @return a successful option holding the value
	 */
	public static <T> Option<T> ok(final T value) {
		return new Option<>(true, value);
	}

	/**
	 * @param <T> the type of the value
	 * @return the option of a failed attempt
	 */
	@SuppressWarnings("unchecked")
	public static <T> Option<T> empty() {
		return (Option<T>) EMPTY;
	}

	/**
	 * @return {@code true} if the attempt succeeded
	 */
	public boolean isOk() {
		return this.ok;
	}

	/**
	 * @return the value of the successful attempt
	 * @throws NoSuchElementException if the attempt failed
	 */
	public T get() {
		if (!this.ok) {
			throw new NoSuchElementException("No value in an empty option");
		}
		return this.value;
	}

	@Override
	public String toString() {
		return this.ok ? "Option.ok(" + this.value + ")" : "Option.empty()";
	}
}
