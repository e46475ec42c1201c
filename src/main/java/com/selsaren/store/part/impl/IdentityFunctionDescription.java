package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningFunctionDescription;
import com.selsaren.store.part.IntIntFunction;

import java.util.Collection;

/**
 * The description of the partitioning by value: one partition per value of the field.
 */
public class IdentityFunctionDescription implements IPartitioningFunctionDescription {

	/** The name of the function in the text form of a partitioning */
	public static final String FUNCTION_NAME = "value";

	/** The instance */
	public static final IdentityFunctionDescription INSTANCE = new IdentityFunctionDescription();

	private IdentityFunctionDescription() {
		// singleton
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.IdentityFunction.INSTANCE;
	}

	@Override
	public String toHumanString(final Collection<String> fields) {
		return FUNCTION_NAME + "(" + String.join(", ", fields) + ")";
	}

	@Override
	public IPartitioningFunctionDescription clone() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return FUNCTION_NAME;
	}

}
