package com.ixdaro.util.function;

/**
 * A function of three arguments: the three-argument counterpart of
 * {@link java.util.function.BiFunction}.
 *
 * @param <A> the type of the first argument
 * @param <B> the type of the second argument
 * @param <C> the type of the third argument
 * @param <R> the type of the result
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

	/**
	 * @param a the first argument
	 * @param b the second argument
	 * @param c the third argument
	 * @return the result
	 */
	R apply(A a, B b, C c);
}
