package com.selsaren.vector;

import com.ixdaro.util.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Element-wise operations writing into a left vector the result of its elements and those of a right
 * vector, for the first {@code right.size()} elements.
 */
public interface IVectorBinding {

	/**
	 * Adds the right elements to the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void plus(IVector left, IVector right);

	/**
	 * Adds the positive right elements to the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void plusPositiveValues(IVector left, IVector right);

	/**
	 * Adds the negative right elements to the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void plusNegativeValues(IVector left, IVector right);

	/**
	 * Subtracts the right elements from the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void minus(IVector left, IVector right);

	/**
	 * Subtracts the positive right elements from the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void minusPositiveValues(IVector left, IVector right);

	/**
	 * Subtracts the negative right elements from the left ones.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void minusNegativeValues(IVector left, IVector right);

	/**
	 * Copies the right elements into the left vector.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 */
	void copyFrom(IVector left, IVector right);

	/**
	 * @param left a vector
	 * @param right another vector
	 * @return whether both vectors hold the same elements
	 */
	boolean equals(IVector left, IVector right);

	/**
	 * Writes {@code operator(left, right)} into the left int elements.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 * @param operator the operator
	 */
	void applyAsInt(IVector left, IVector right, IntBinaryOperator operator);

	/**
	 * Writes {@code operator(left, right)} into the left long elements.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 * @param operator the operator
	 */
	void applyAsLong(IVector left, IVector right, LongBinaryOperator operator);

	/**
	 * Writes {@code operator(left, right)} into the left float elements.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 * @param operator the operator
	 */
	void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator);

	/**
	 * Writes {@code operator(left, right)} into the left double elements.
	 *
	 * @param left the written vector
	 * @param right the read vector
	 * @param operator the operator
	 */
	void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator);

}
