package com.selsaren.store.part;

import java.util.List;
import java.util.stream.IntStream;

/**
 * An implementation of {@link IPartitioningFormat} that partitions all fields of a store.
 */
public class SimplePartitioningFormat implements IPartitioningFormat {

	/** The description's name. */
	private final String name;

	/** The list of available field names. */
	private final List<String> fieldNames;

	@Override
	public int[] getAvailableFields() {
		// Ids are simply the positions 0 to n-1. They are sorted as the contract requires and
		// agree with getRecordFieldIndex.
		return IntStream.range(0, this.fieldNames.size()).toArray();
	}

	@Override
	public List<String> getAvailableFieldNames() {
		return this.fieldNames;
	}

	@Override
	public int getRecordFieldIndex(String fieldName) {
		// Unknown names give -1, and with duplicate names the first position wins.
		return this.fieldNames.indexOf(fieldName);
	}

	public SimplePartitioningFormat(final String name, final List<String> fieldNames) {
		this.name = name;
		this.fieldNames = fieldNames;
	}

	@Override
	public String toString() {
		return "SimplePartitioningFormat"
			+ "(name=" + getName() + ", fieldNames=" + this.fieldNames + ")";
	}

	@Override
	public String getName() {
		return this.name;
	}
}
