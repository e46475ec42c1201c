/*
 * Describes the constant partitioning through one shared instance. It reports no fields and no
 * functions, validates any format without error, and claims no field name. toPartitioning always
 * builds ConstantPartitioning.INSTANCE, ignoring both the format and the dictionary provider.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The description of the {@link ConstantPartitioning}: a single partition.
 */
public class ConstantPartitioningDescription implements IPartitioningDescription {

	/** The text form of the constant partitioning */
	public static final String HUMAN_STRING = "Constant";

	/** The instance */
	public static final ConstantPartitioningDescription INSTANCE = new ConstantPartitioningDescription();

	/**
	 * Being private, it leaves INSTANCE as the only object created here, which is why clone can
	 * return it.
	 */
	private ConstantPartitioningDescription() {
		// singleton
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getPartitioningFields() {
		return Collections.emptyList();
	}

	@Override
	public String toHumanString() {
		return HUMAN_STRING;
	}

	@Override
	public IPartitioning toPartitioning(final IPartitioningFormat availableFields, final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
		// The available fields and dictionaries are unused, since the constant partitioning needs
		// neither.
		return ConstantPartitioning.INSTANCE;
	}

	@Override
	public void validate(final IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
		// Always valid
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		return false;
	}

	@Override
	public IPartitioningDescription clone() {
		// The instance has no state to copy, so sharing INSTANCE is equivalent to a copy.
		return INSTANCE;
	}

	@Override
	public String toString() {
		return HUMAN_STRING;
	}

}
