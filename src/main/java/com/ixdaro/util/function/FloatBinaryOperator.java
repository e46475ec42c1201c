package com.ixdaro.util.function;

/**
 * An operation on two {@code float} operands giving a {@code float} result: the {@code float}
 * counterpart of {@link java.util.function.DoubleBinaryOperator}.
 */
@FunctionalInterface
public interface FloatBinaryOperator {

	/**
	 * @param left the first operand
	 * @param right the second operand
	 * @return the result
	 */
	float applyAsFloat(float left, float right);
}
