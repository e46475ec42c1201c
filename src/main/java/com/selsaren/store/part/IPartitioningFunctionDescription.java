package com.selsaren.store.part;

import com.syvirel.fwk.IClone;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * The <code>IPartitioningFunctionDescription</code> interface describes a partitioning
 * function used to partition on one dimension (i.e. on one field).
 * </p>
 */
public interface IPartitioningFunctionDescription extends IClone<IPartitioningFunctionDescription> {

	/**
	 * Converts this description to a partition function that can be applied at runtime.
	 *
	 * @return A partition function that implements this description.
	 */
	public IntIntFunction toFunction();

	/**
	 * Returns a <em>human-readable</em> representation of this partitioning function.
	 * <p>
	 * Calls {@link #toHumanString(Collection)} with a singleton set as parameter.
	 *
	 * @param field The name of the field to partition according to this function.
	 * @return A human-readable string representing this partitioning function.
	 */
	public default String toHumanString(String field) {
		// The field is wrapped in an immutable one-element set, so implementations of the
		// collection form must not modify the collection they receive.
		return toHumanString(Collections.singleton(field));
	}

	/**
	 * Returns a <em>human-readable</em> representation of this partitioning function.
	 *
	 * @param fields The name of the field(s) to partition according to this function.
	 * @return A human-readable string representing this partitioning function.
	 */
	public String toHumanString(Collection<String> fields);
}
