package com.selsaren.store.part;

import java.util.Collection;
import java.util.Collections;

/**
 * Function taking an input <code>int</code> and converting it to another.
 *
 */
public interface IntIntFunction {

	/**
	 * Computes the result of this function for the specified input.
	 * @param input The input to this function.
	 * @return The result of the computation.
	 */
	public int compute(int input);

	/**
	 * Composes this function with another. The passed function is applied
	 * after this function.
	 * @param other The other function that should be combined with this one.
	 * @param input The function's input.
	 * @return The combined result.
	 */
	public int compute(IntIntFunction other, int input);

	/**
	 * @return Whether or not this function is invertible.
	 */
	public boolean isInvertible();

	/**
	 * Computes the input value that results in the provided output value when this function is applied.
	 *
	 * @param output
	 * @return The input value that results in the given output
	 */
	public int inverse(int output);

	/**
	 * @return The cardinality of the partition values on the considered field.
	 */
	public int getCardinality();

	/**
	 * @param other
	 * @return true if this function is computed by using only results of other function
	 */
	public boolean isFunctionOf(IntIntFunction other);

	/**
	 * Returns a <em>human-readable</em> representation of this partitioning function.
	 * <p>
	 * Calls {@link #toHumanString(Collection)} with a singleton set as parameter.
	 *
	 * @param field The name of the field to partition according to this function.
	 * @return A human-readable string representing this partitioning function.
	 */
	public default String toHumanString(String field) {
		// The set passed on is immutable, so implementations of the collection form must not
		// modify their argument.
		return toHumanString(Collections.singleton(field));
	}

	/**
	 * Returns a <em>human-readable</em> representation of this partitioning function.
	 *
	 * @param fields The name of the field(s) to partition according to this function.
	 * @return A human-readable string representing this partitioning function.
	 */
	public String toHumanString(Collection<String> fields);

	/**
	 * @return a description of the current partitioning function.
	 */
	public IPartitioningFunctionDescription getDescription();

	/**
	 * Partition functions expect non-negative inputs. The check is only an assertion, so without
	 * assertions enabled this call does nothing and a negative value passes through.
	 */
	public default void checkInputPartitioningValue(final int value){
		assert value >= 0 : "Negative value received: "+value;
	}

}
