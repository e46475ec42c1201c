package com.ixdaro.util.function;

/**
 * An action on two {@code int} values.
 */
@FunctionalInterface
public interface BiIntConsumer {

	/**
	 * @param first the first value
	 * @param second the second value
	 */
	void accept(int first, int second);
}
