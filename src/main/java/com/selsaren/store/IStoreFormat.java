/*
 * Describes a store's layout: its name, record format, key record format and key field positions.
 * The default methods translate field names into positions, and key positions back into names,
 * through the record format.
 */
package com.selsaren.store;

import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecordFormat;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public interface IStoreFormat extends Externalizable {

	String getStoreName();

	IRecordFormat getRecordFormat();

	IKeyRecordFormat getKeyRecordFormat();

	int[] getKeyFields();

	default int getFieldIndex(String fieldName) {
		return this.getRecordFormat().getFieldIndex(fieldName);
	}

	default int[] getFieldIndex(String... fieldNames) {
		return getFieldIndex(Arrays.asList(fieldNames));
	}

	/**
	 * Positions keep the order of the given names. A name whose lookup gives -1 makes the call
	 * throw IllegalArgumentException, naming the field and the store, so no partial array is
	 * returned.
	 */
	default int[] getFieldIndex(Collection<String> fields) {
		final int[] positions = new int[fields.size()];
		int cursor = 0;
		for (final String field : fields) {
			final int fieldIndex = this.getRecordFormat().getFieldIndex(field);
			if (fieldIndex != -1) {
				positions[cursor] = fieldIndex;
			} else {
				throw new IllegalArgumentException(field + " does not exist in store " + this.getStoreName());
			}
			cursor++;
		}
		return positions;
	}

	default List<String> getKeyFieldNames() {
		// Names follow the order of getKeyFields(), one per key position.
		List<String> result = new ArrayList<>(this.getKeyFields().length);
		IRecordFormat recordFormat = this.getRecordFormat();
		for (int keyField : this.getKeyFields()) {
			result.add(recordFormat.getFieldName(keyField));
		}
		return result;
	}

	default List<String> getFieldNames() {
		return this.getRecordFormat().getFieldNames();
	}
}
