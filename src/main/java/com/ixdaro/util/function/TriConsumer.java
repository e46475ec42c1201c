package com.ixdaro.util.function;

/**
 * An action on three arguments: the three-argument counterpart of
 * {@link java.util.function.BiConsumer}.
 *
 * @param <A> the type of the first argument
 * @param <B> the type of the second argument
 * @param <C> the type of the third argument
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

	/**
	 * @param a the first argument
	 * @param b the second argument
	 * @param c the third argument
	 */
	void accept(A a, B b, C c);
}
