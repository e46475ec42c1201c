package com.selsaren.util.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A function that remembers its results: the underlying function runs once for each input. A
 * {@code null} result is not remembered.
 *
 * @param <T> the type of the inputs
 * @param <R> the type of the results
 */
public class MemoizingFunction<T, R> implements Function<T, R> {

	/** The underlying function. */
	protected final Function<? super T, ? extends R> function;

	/** The results by input. */
	protected final Map<T, R> cache = new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param function the underlying function
	 */
	public MemoizingFunction(final Function<? super T, ? extends R> function) {
		this.function = function;
	}

	@Override
	public R apply(final T input) {
		final R cached = cache.get(input);
		if (cached != null) {
			return cached;
		}
		// Not computeIfAbsent: the function may itself apply memoizing functions.
		final R result = function.apply(input);
		if (result == null) {
			return null;
		}
		final R previous = cache.putIfAbsent(input, result);
		return previous != null ? previous : result;
	}

}
