package com.syvirel.fwk.util.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates {@link MappedTuple tuples} over a fixed list of fields, which all the tuples share.
 */
public class MappedTupleFactory {

	/** The names of the fields */
	protected final String[] fieldNames;

	/** The index of each field, by name */
	protected final Map<String, Integer> fieldIndexes;

	/**
	 * @param fieldNames The names of the fields
	 */
	public MappedTupleFactory(List<String> fieldNames) {
		this.fieldNames = fieldNames.toArray(new String[0]);
		this.fieldIndexes = new HashMap<>();
		for (int i = 0; i < this.fieldNames.length; ++i) {
			this.fieldIndexes.put(this.fieldNames[i], i);
		}
	}

	/**
	 * @return A new tuple, whose fields are all <code>null</code>
	 */
	public MappedTuple create() {
		return new MappedTuple(this);
	}

}
