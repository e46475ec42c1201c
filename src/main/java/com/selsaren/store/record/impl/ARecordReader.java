/*
 * Gives record readers their shared behaviour: field lookup by name goes through the format's
 * index, while hashCode, equals, toString and clone are handed to Records helpers built on the
 * subclass's own per-field reads and toTuple, so subclasses only need to supply positional access.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;

/**
 * This class provides basic implementation for classes implementing {@link IRecordReader}.
 *
 */
public abstract class ARecordReader implements IRecordReader {

	@Override
	public Object read(final String fieldName) {
		final int fieldIndex = this.getFormat().getFieldIndex(fieldName);
		// A -1 index means the format has no such field, so it fails here instead of reading
		// position -1.
		if (-1 == fieldIndex) {
			throw new IllegalArgumentException("Record " + this + " does not have a field named '" + fieldName + "'.");
		}

		return this.read(fieldIndex);
	}

	@Override
	public int hashCode() {
		return Records.hashCode(this);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Equality ignores the concrete class: any IRecordReader with the same content per
		// Records.sameContent counts as equal.
		if (!(obj instanceof IRecordReader)) {
			return false;
		}
		return Records.sameContent(this, (IRecordReader) obj);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + Arrays.toString(this.toTuple());
	}

	@Override
	public IRecord clone() {
		return Records.copy(this);
	}
}
