/*
 * Restricts a source record format to a chosen set of key fields, all of which must be
 * dictionary-typed, and builds the KeyRecord instances that hold them. The constructor derives
 * fieldMap, the inverse of keyFields, which KeyRecord uses to turn a source field index into a
 * coordinate slot. Every other schema query is answered by the source format, so field count,
 * names and types are those of the full record. Equality and hashing depend on the source format
 * and the order of key fields, and externalization writes and reads only the source format.
 */
package com.selsaren.store.record.impl;

import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;
import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

/**
 * Format of the {@link KeyRecord key records}, restricting a source format to its key fields.
 * 
 */
public class KeyRecordFormat implements IKeyRecordFormat {

	/** Generated serial ID */
	private static final long serialVersionUID = 1386169523031132040L;

	/** The source format. */
	protected final IRecordFormat recordFormat;
	/** Array of key fields in the source format. */
	protected final int[] keyFields;
	/** Inverse mapping, from source fields to key fields in the mapped record. */
	protected final int[] fieldMap;

	/**
	 * Constructor.
	 * 
	 * @param recordFormat The underlying format.
	 * @param keyFields    Array of key field indexes in the source record.
	 */
	public KeyRecordFormat(final IRecordFormat recordFormat, final int[] keyFields) {

		// A null or empty key selection is rejected before any mapping is built.
		if (keyFields == null || keyFields.length == 0) {
			throw new IllegalArgumentException("Empty key field selection: " + recordFormat.toString());
		}

		this.recordFormat = recordFormat;
		this.keyFields = keyFields;

		// Sized to the full source format, with -1 marking fields that are not part of the key.
		final int[] fieldMap = new int[recordFormat.getFieldCount()];
		Arrays.fill(fieldMap, -1);

		for (int i = 0; i < keyFields.length; i++) {
			final int fieldIndex = keyFields[i];

			final int type = recordFormat.getType(fieldIndex);
			// Key coordinates are stored as ints, so only dictionarized fields, whose values are
			// int codes, are accepted.
			if (!Types.isDictionary(type)) {
				throw new IllegalArgumentException(
						"Key record format only supports dictionarized key fields: " + recordFormat.getFieldName(fieldIndex));
			}

			// With 5 source fields and keyFields {3, 1}, fieldMap becomes {-1, 1, -1, 0, -1}; if
			// an index appears twice, only its last position is kept.
			fieldMap[fieldIndex] = i;
		}
		this.fieldMap = fieldMap;
	}

	@Override
	public int getFieldCount() {
		return this.recordFormat.getFieldCount();
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.recordFormat.getFieldName(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return this.recordFormat.getFieldNames();
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		return this.recordFormat.getFieldIndex(fieldName);
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.recordFormat.getType(fieldIndex);
	}

	@Override
	public IFieldType getFieldType(final int fieldIndex) {
		return this.recordFormat.getFieldType(fieldIndex);
	}

	@Override
	public Object getDefault(final int fieldIndex) {
		return this.recordFormat.getDefault(fieldIndex);
	}

	@Override
	public boolean useDefault(final int fieldIndex, final Object value) {
		return this.recordFormat.useDefault(fieldIndex, value);
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.recordFormat.getContentClass(fieldIndex);
	}

	@Override
	public void writeDefault(final IWritableRecord record, final int fieldIndex) {
		this.recordFormat.writeDefault(record, fieldIndex);
	}

	@Override
	public int writeDefault(final IWritableRecordBlock<?> records,
			final int fieldIndex,
			final int[] rowMask,
			final int numRows) {
		return this.recordFormat.writeDefault(records, fieldIndex, rowMask, numRows);
	}

	@Override
	public IWritableRecord newRecord() {
		// A fresh key whose coordinates are all 0.
		return new KeyRecord(this);
	}

	@Override
	public IRecord newRecord(final Object... tuple) {
		final KeyRecord key = new KeyRecord(this);
		for (final int keyField : this.keyFields) {
			// The tuple is indexed by source field, and each key entry must be an Integer; entries
			// for non-key fields are ignored.
			key.writeInt(keyField, (Integer) tuple[keyField]);
		}
		return key;
	}

	@Override
	public IRecord extractKey(final IRecord record) {
		final KeyRecord key = new KeyRecord(this);
		for (final int keyField : this.keyFields) {
			// Copies the int code of each key field; a record with code 7 at field 3 and 9 at
			// field 1 gives coordinates {7, 9} for keyFields {3, 1}.
			key.writeInt(keyField, record.readInt(keyField));
		}
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode depends on order, so the same key fields listed in another order hash
		// differently, matching equals.
		result = prime * result + Arrays.hashCode(this.keyFields);
		result = prime * result + (this.recordFormat == null ? 0 : this.recordFormat.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final KeyRecordFormat other = (KeyRecordFormat) obj;
		// Key field order matters here: {1, 3} and {3, 1} make different formats.
		if (!Arrays.equals(this.keyFields, other.keyFields)) {
			return false;
		}
		if (this.recordFormat == null) {
			if (other.recordFormat != null) {
				return false;
			}
		} else if (!this.recordFormat.equals(other.recordFormat)) {
			return false;
		}
		return true;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Serialize the inner format
		this.recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Deserialize the inner format
		this.recordFormat.readExternal(in);
	}

}
