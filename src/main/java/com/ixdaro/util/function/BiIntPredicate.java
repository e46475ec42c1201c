package com.ixdaro.util.function;

/**
 * A condition on two {@code int} values.
 */
@FunctionalInterface
public interface BiIntPredicate {

	/**
	 * @param first the first value
	 * @param second the second value
	 * @return {@code true} if the values match the condition
	 */
	boolean test(int first, int second);
}
