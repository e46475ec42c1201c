/*
 * Maps a store's field names to record indexes by their position in the fields list, and from that
 * derives the key fields, the fields available for partitioning and field types. When key fields
 * are given, only they are available. Otherwise the available fields are those the subclass
 * reports as dictionarized.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.util.impl.QfsArrays;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AStorePartitioningFormat implements IPartitioningFormat.IStorePartitioningFormat {

	/** The store name. */
	protected final String storeName;

	/** The field names, in order. */
	protected final List<String> fields;

	/** The key fields. */
	protected final List<String> keyFields;

	/**
	 * Constructor.
	 */
	protected AStorePartitioningFormat(String storeName, List<String> fields, List<String> keyFields) {
		super();
		this.storeName = storeName;
		this.fields = fields;
		this.keyFields = keyFields;
	}

	@Override
	public List<String> getAvailableFieldNames() {
		// Computed once here rather than once for each field inside the filter.
		final int[] availableFields = getAvailableFields();
		return this.fields
				.stream()
				.filter(fieldName -> QfsArrays.contains(availableFields, getRecordFieldIndex(fieldName)))
				.collect(Collectors.toList());
	}

	@Override
	public int getRecordFieldIndex(String fieldName) {
		// Lookup by position in the list: a name not in the list gives -1, and a repeated name
		// resolves to its first position.
		return this.fields.indexOf(fieldName);
	}

	/** @return Whether the field at <code>fieldIndex</code> must be dictionarized before storage. */
	protected abstract boolean isDictionarizedField(int fieldIndex);

	@Override
	public int[] getAvailableFields() {
		// With no key fields, availability falls back to the dictionarized fields, kept in
		// field-list order.
		if (this.keyFields.isEmpty()) {
			return this.fields.stream()
					.mapToInt(this::getRecordFieldIndex)
					.filter(this::isDictionarizedField)
					.toArray();
		} else {
			// Key fields come back in key order, not record order, and a key name missing from
			// fields yields -1.
			return this.keyFields.stream().mapToInt(this::getRecordFieldIndex).toArray();
		}
	}

	@Override
	public String getStoreName() {
		return this.storeName;
	}

	@Override
	public int[] getKeyFields() {
		return this.keyFields.stream().mapToInt(this::getRecordFieldIndex).toArray();
	}

	/** @return The indexed field type. */
	protected abstract int getFieldType(int fieldIndex);

	@Override
	public int getFieldType(String fieldName) {
		int fieldIndex = getRecordFieldIndex(fieldName);
		// An unknown name gives -1 without calling the subclass lookup.
		return fieldIndex != -1 ? getFieldType(fieldIndex) : -1;
	}
}
