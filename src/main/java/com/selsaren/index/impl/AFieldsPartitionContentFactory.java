package com.selsaren.index.impl;

import com.selsaren.store.IPartitionContentFactory;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Base partition content to be used when a field is indexed by one or more fields. This is
 * required to compute the partition of a record for which we only have fieldPositions.
 */
public abstract class AFieldsPartitionContentFactory<T> implements IPartitionContentFactory<T> {

	/** fieldPositions of fields used to partition */
	protected final int[] fieldPositions;

	/** fieldNames of fields used to partition */
	protected final List<String> fieldNames;

	/**
	 * Constructor.
	 * 
	 * @param fieldPositions
	 * @param fieldNames
	 */
	protected AFieldsPartitionContentFactory(final TIntList fieldPositions, final List<String> fieldNames) {
		// The list's contents are copied into a new int array, so later changes to the TIntList do
		// not reach this factory.
		this(fieldPositions.toArray(), fieldNames);
	}

	/**
	 * Constructor.
	 * 
	 * @param fieldPositions
	 * @param fieldNames
	 */
	protected AFieldsPartitionContentFactory(final int[] fieldPositions, final List<String> fieldNames) {
		// The array is stored as given, not copied, so callers must not modify it afterwards;
		// positions line up with fieldNames by index.
		this.fieldPositions = fieldPositions;
		this.fieldNames = fieldNames;
	}

}
