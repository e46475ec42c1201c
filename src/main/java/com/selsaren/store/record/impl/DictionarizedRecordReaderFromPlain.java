/*
 * Presents a plain record reader through a dictionarized format, replacing the value of each field
 * that has a dictionary with the code that dictionary maps it to. One instance is built per format
 * and dictionary provider, then pointed at successive plain records with setPlainRecord. Every
 * read goes to whichever reader was set last, so that call must come before any read or transfer.
 * Fields with no dictionary pass straight through; object, int and hash-code reads map
 * dictionarized fields, while boolean, long, float and double reads of such fields throw.
 */
package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Wraps a flat input record, applying local dictionaries if necessary.
 */
public class DictionarizedRecordReaderFromPlain extends ARecordReader {

	/** Store field dictionaries. */
	protected final IDictionaryProvider dictionaries;

	/** Resolved record format. */
	protected final IRecordFormat dictionarizedFormat;

	/** The plain record to read from. */
	protected IRecordReader plainRecord;

	/**
	 * Constructor.
	 *
	 * @param dictionarizedFormat The local format included all local dictionary references.
	 * @param dictionaries        The provider of dictionaries for each field.
	 */
	public DictionarizedRecordReaderFromPlain(final IRecordFormat dictionarizedFormat, final IDictionaryProvider dictionaries) {
		this.dictionaries = dictionaries;
		this.dictionarizedFormat = dictionarizedFormat;
	}

	/**
	 * @return the plainRecord
	 */
	public IRecordReader getPlainRecord() {
		return this.plainRecord;
	}

	/**
	 * @param plainRecord the current plainRecord to set
	 */
	public void setPlainRecord(final IRecordReader plainRecord) {
		// Only the reference is kept, so each later read goes to this reader as it is at that
		// moment.
		this.plainRecord = plainRecord;
	}

	@Override
	public void transfer(final Object[] tuple) {
		// A null format yields zero fields and leaves the tuple untouched; otherwise the tuple
		// must hold at least getFieldCount() slots, filled from index 0 through the same mapping
		// as read.
		final int fieldCount = this.dictionarizedFormat == null ? 0 : this.dictionarizedFormat.getFieldCount();
		for (int c = 0; c < fieldCount; c++) {
			tuple[c] = this.read(c);
		}
	}

	/**
	 * Acceptor-based transfer is not supported by this reader and always throws.
	 */
	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.dictionarizedFormat;
	}

	@Override
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	public Object read(final int fieldIndex) {
		final IWritableDictionary<Object> dic = this.getWritableDictionary(fieldIndex);
		// A null dictionary means the field is stored as-is, so the plain value is returned
		// unchanged.
		if (dic == null) {
			return this.plainRecord.read(fieldIndex);
		}
		// The plain object is handed to the field's dictionary, and the code it maps to is
		// returned in place of the original value.
		return dic.map(this.plainRecord.read(fieldIndex));
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readBoolean(fieldIndex);
		}
		// Dictionarized fields are only exposed as their codes, through read, readInt or
		// readHashCode, so a boolean view of them is refused.
		throw new UnsupportedOperationException("Cannot read 'boolean' value from a dictionarized value");
	}

	@Override
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	public int readInt(final int fieldIndex) {
		final IWritableDictionary<Object> dic = this.getWritableDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readInt(fieldIndex);
		}
		// The plain value is read as an object rather than as an int, because the dictionary maps
		// the original value and returns its int code.
		return dic.map(this.plainRecord.read(fieldIndex));
	}

	@Override
	public long readLong(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readLong(fieldIndex);
		}
		throw new UnsupportedOperationException("Cannot read 'long' value from a dictionarized value");
	}

	@Override
	public float readFloat(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readFloat(fieldIndex);
		}
		throw new UnsupportedOperationException("Cannot read 'float' value from a dictionarized value");
	}

	@Override
	public double readDouble(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readDouble(fieldIndex);
		}
		throw new UnsupportedOperationException("Cannot read 'double' value from a dictionarized value");
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		// Goes through read, so a dictionarized field is judged on its mapped value rather than on
		// the plain one.
		return this.read(fieldIndex) == null;
	}

	@Override
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	public int readHashCode(final int fieldIndex) {
		final IWritableDictionary<Object> dic = this.getWritableDictionary(fieldIndex);
		if (dic == null) {
			return this.plainRecord.readHashCode(fieldIndex);
		}
		// Hashes the dictionary code, not the plain value, while fields without a dictionary keep
		// the plain reader's own hash.
		return Integer.hashCode(dic.map(this.plainRecord.read(fieldIndex)));
	}

	/**
	 * Views the provider's dictionary as writable so that map can take any object; a null from the
	 * provider passes through the cast unchanged.
	 */
	@SuppressWarnings("unchecked")
	private IWritableDictionary<Object> getWritableDictionary(final int fieldIndex) {
		return (IWritableDictionary<Object>) this.dictionaries.getDictionary(fieldIndex);
	}
}
