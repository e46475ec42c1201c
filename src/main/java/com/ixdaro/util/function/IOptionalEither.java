package com.ixdaro.util.function;

import java.util.Optional;

/**
 * Holds at most one value, which is either of a "left" type or of a "right" type.
 *
 * @param <L> the type of the left value
 * @param <R> the type of the right value
 */
public interface IOptionalEither<L, R> {

	/**
	 * @return the left value, or an empty optional if there is no left value
	 */
	Optional<L> left();

	/**
	 * @return the right value, or an empty optional if there is no right value
	 */
	Optional<R> right();
}
